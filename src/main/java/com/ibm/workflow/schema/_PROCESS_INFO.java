/*
 * Holds the role, organization, administrator and duration of a process, with plain getters and
 * setters. toString prints each value on its own labeled line under a "_PROCESS_INFO:" header.
 */
package com.ibm.workflow.schema;

public class _PROCESS_INFO {
  private String Role;
  private String Organization;
  private String ProcessAdministrator;
  private Integer Duration;

  public Integer getDuration() {
    return Duration;
  }
  public void setDuration(Integer duration) {
    Duration = duration;
  }
  public String getOrganization() {
    return Organization;
  }
  public void setOrganization(String organization) {
    Organization = organization;
  }
  public String getProcessAdministrator() {
    return ProcessAdministrator;
  }
  public void setProcessAdministrator(String processAdministrator) {
    ProcessAdministrator = processAdministrator;
  }
  public String getRole() {
    return Role;
  }
  public void setRole(String role) {
    Role = role;
  }
  /**
   * A null Duration, or any null string field, prints as "null" through string concatenation.
   */
  public String toString() {
       String result = "_PROCESS_INFO:\n";
       result = result + "Role                : " + Role + "\n";
       result = result + "Organization        : " + Organization + "\n";
       result = result + "ProcessAdministrator: " + ProcessAdministrator + "\n";
       result = result + "Duration            : " + Duration + "\n";
       return result;
  }
}
