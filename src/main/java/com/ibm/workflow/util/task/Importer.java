/*
 * Builds an fdlimport command line from the target and from the options set before the call, runs
 * it as a child process and waits for its exit code. The child's standard output and standard
 * error both go to the log file. After execute, getImportWarnings and getImportErrors read that
 * log back, filtered by line prefix, so they are meaningful only once execute has run.
 */
package com.ibm.workflow.util.task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Imports an FDL file into the workflow server's buildtime (target 0) or runtime (target 1)
 * database through the server's import utility, fdlimport, found on the PATH. The utility's output
 * goes to the log file; its lines that start with WARNING or ERROR are the import's messages.
 */
public class Importer
{
   public Importer(int target, File fdlFile, File logFile)
   {
      this.target = target;
      this.fdlFile = fdlFile;
      this.logFile = logFile;
   }

   public void setConfig(String config)
   {
      this.config = config;
   }

   public void setUserId(String userId)
   {
      this.userId = userId;
   }

   public void setPassword(String password)
   {
      this.password = password;
   }

   public void setOverwrite(boolean overwrite)
   {
      this.overwrite = overwrite;
   }

   public void setTranslate(boolean translate)
   {
      this.translate = translate;
   }

   /**
    * Runs the import utility and returns its exit code.
    */
   public int execute() throws IOException, InterruptedException
   {
      List command = new ArrayList();
      command.add("fdlimport");
      command.add("-db");
      // Any target other than 1 selects buildtime, so 0, 2 and -1 all import into buildtime.
      command.add((target == 1) ? "runtime" : "buildtime");
      // An option left null is omitted entirely, both its flag and its value.
      addOption(command, "-c", config);
      addOption(command, "-u", userId);
      addOption(command, "-p", password);
      if (overwrite)
         command.add("-o");
      if (translate)
         command.add("-t");
      command.add("-i");
      command.add(fdlFile.getPath());

      ProcessBuilder pb = new ProcessBuilder(command);
      // Merging standard error into standard output and sending both to the file keeps the child
      // from stalling on an unread pipe. The log is overwritten, not appended to, on each run.
      pb.redirectErrorStream(true);
      pb.redirectOutput(logFile);
      // Blocks until the utility exits; a nonzero exit code is returned, not thrown.
      return pb.start().waitFor();
   }

   public String getImportWarnings() throws IOException
   {
      return getMessages("WARNING");
   }

   public String getImportErrors() throws IOException
   {
      return getMessages("ERROR");
   }

   //--------------------------------------------------------------------------
   // Internal methods
   //--------------------------------------------------------------------------

   private static void addOption(List command, String option, String value)
   {
      if (value != null)
      {
         command.add(option);
         command.add(value);
      }
   }

   private String getMessages(String kind) throws IOException
   {
      StringBuffer messages = new StringBuffer();
      // Reads the whole log as UTF-8 and throws NoSuchFileException if no log exists yet.
      Iterator it = Files.readAllLines(logFile.toPath()).iterator();
      while (it.hasNext())
      {
         String line = (String)it.next();
         // The prefix match is case-sensitive, so a line starting with Warning is not kept; each
         // kept line gets the platform line separator.
         if (line.startsWith(kind))
            messages.append(line).append(EOL);
      }
      return messages.toString();
   }

   private static final String EOL = System.getProperty("line.separator");

   private final int target;
   private final File fdlFile;
   private final File logFile;
   private String config = null;
   private String userId = null;
   private String password = null;
   private boolean overwrite = false;
   private boolean translate = false;
}
