/*
 * Holds the assignment details of one activity: a priority, role, organization and people strings,
 * level bounds, a person to notify and two durations. Values are stored through getters and
 * setters without checks. toString prints each value on its own labeled line.
 */
package com.ibm.workflow.schema;

public class _ACTIVITY_INFO {
  /**
   * Numeric values are boxed Integers, so each can be absent (null) rather than zero; getters may
   * return null and unboxing such a result into an int throws NullPointerException.
   */
  private Integer	Priority;
  private String	MembersOfRoles;
  private String	CoordinatorOfRole;
  private String	Organization;
  private Integer	OrganizationType;
  private Integer	LowerLevel;
  private Integer	UpperLevel;
  private String	People;
  private String	PersonToNotify;
  private Integer	Duration;
  private Integer	Duration2;
  public String getCoordinatorOfRole() {
    return CoordinatorOfRole;
  }
  public void setCoordinatorOfRole(String coordinatorOfRole) {
    CoordinatorOfRole = coordinatorOfRole;
  }
  public Integer getDuration() {
    return Duration;
  }
  public void setDuration(Integer duration) {
    Duration = duration;
  }
  public Integer getDuration2() {
    return Duration2;
  }
  public void setDuration2(Integer duration2) {
    Duration2 = duration2;
  }
  public Integer getLowerLevel() {
    return LowerLevel;
  }
  public void setLowerLevel(Integer lowerLevel) {
    LowerLevel = lowerLevel;
  }
  public String getMembersOfRoles() {
    return MembersOfRoles;
  }
  public void setMembersOfRoles(String membersOfRoles) {
    MembersOfRoles = membersOfRoles;
  }
  public String getOrganization() {
    return Organization;
  }
  public void setOrganization(String organization) {
    Organization = organization;
  }
  public Integer getOrganizationType() {
    return OrganizationType;
  }
  public void setOrganizationType(Integer organizationType) {
    OrganizationType = organizationType;
  }
  public String getPeople() {
    return People;
  }
  public void setPeople(String people) {
    People = people;
  }
  public String getPersonToNotify() {
    return PersonToNotify;
  }
  public void setPersonToNotify(String personToNotify) {
    PersonToNotify = personToNotify;
  }
  public Integer getPriority() {
    return Priority;
  }
  public void setPriority(Integer priority) {
    Priority = priority;
  }
  public Integer getUpperLevel() {
    return UpperLevel;
  }
  public void setUpperLevel(Integer upperLevel) {
    UpperLevel = upperLevel;
  }

  /**
   * Each field is printed on its own labeled line. String.valueOf on a null Integer uses the
   * Object overload and yields "null", so for example an unset OrganizationType prints
   * "OrganizationType : null" rather than failing.
   */
  public String toString() {
       String result = "_ACTIVITY_INFO:\n";
       result = result + "Priority:        : " + Priority + "\n";
       result = result + "MembersOfRoles   : " + MembersOfRoles + "\n";
       result = result + "CoordinatorOfRole: " + CoordinatorOfRole + "\n";
       result = result + "Organization     : " + Organization + "\n";
       result = result + "OrganizationType : " + String.valueOf( OrganizationType ) + "\n";
       result = result + "LowerLevel       : " + String.valueOf( LowerLevel ) + "\n";
       result = result + "UpperLevel       : " + String.valueOf( UpperLevel ) + "\n";
       result = result + "People           : " + People + "\n";
       result = result + "PersonToNotify   : " + PersonToNotify + "\n";
       result = result + "Duration         : " + String.valueOf( Duration ) + "\n";
       result = result + "Duration2        : " + String.valueOf( Duration2 ) + "\n";
       return result;
  }
}
