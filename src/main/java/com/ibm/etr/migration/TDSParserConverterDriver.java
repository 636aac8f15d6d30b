/*
 * Command-line driver that checks a source directory, a backup directory and a message set
 * template, then hands each regular file in the source directory to a TDSParserConverter. main
 * checks the argument count and builds the driver, and run does the rest. run strips one trailing
 * separator from each path, checks the template against four fixed names and checks that both
 * paths are existing directories. Unless a fourth argument "BACKUP" was given, it asks for Y or N
 * for every source file whose name already exists as a regular file in the backup directory. An N
 * or end of input cancels all conversion, and names starting with a period are skipped in both
 * passes.
 */
package com.ibm.etr.migration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class TDSParserConverterDriver {
  private static final String copyright = "(C) Copyright Acme Ltd 2004.";

  protected String       _sourceFileName = "";
  protected File         _sourceFile;
  protected String       _backupFileName = "";
  protected File         _backupFile;
  protected String       _msgSetTemplate = "";
  protected String[]     _args;
  /**
   * When true, run lists the source directory and each regular file before converting it.
   */
  protected boolean      DEBUG1=true;
  /**
   * Static so main can set it before the instance exists; when true, the whole confirmation pass
   * is skipped.
   */
  protected static boolean _justDoIt = false;
  
  public static void main  (String args[]) 
  {
    P("Program starts...");
    P("");
    
    // Four arguments are accepted only when the fourth is exactly "BACKUP", compared
    // case-sensitively, and run then reads only the first three. Any other count, or four
    // arguments with a different last word, prints usage and returns.
    if (args.length == 4 && "BACKUP".equals(args[3])) {
      _justDoIt = true;    // skip backup confirmation prompt
    }
    if (args.length != 3 && !_justDoIt) {
      P("ERROR!  Exactly three parms required.");
      P("    java TDSParserConverterDriver <source-directory> <backup-directory> <message-set-template>");
      P("               <source-directory> is backed up to <backup-directory> and then <source-directory> is modified.");
      P("               <source-directory> and <backup-directory> must exist prior to execution.");
      P("               Valid message set templates: ACE, SA, GSA, SPECIALTY");
      P("Program ends without processing!!.");
      return;
    }
    
    TDSParserConverterDriver main = new TDSParserConverterDriver(args);
    main.run();
    P("");
    P("Program ends normally.");
    return;
  }
  
  
  public TDSParserConverterDriver(String[] args)
  {
    _args = args;
    
    return;
  }
  public void run()
  {
    
    try {
      _sourceFileName = _args[0];
      //
      // Remove trailing slash on file name.
      //
      if (_sourceFileName.endsWith("/") || _sourceFileName.endsWith("\\")) {
        // Only one trailing separator is removed: "src/" becomes "src", but "src//" becomes
        // "src/". The result is later joined with "/" to build file paths.
        _sourceFileName = _sourceFileName.substring(0,_sourceFileName.length()-1);
      }
      _sourceFile     = new File(_sourceFileName);
      
      _backupFileName = _args[1];
      //
      // Remove trailing slash on file name.
      //
      if (_backupFileName.endsWith("/") || _backupFileName.endsWith("\\")) {
        _backupFileName = _backupFileName.substring(0,_backupFileName.length()-1);
      }
      _backupFile = new File(_backupFileName);
      
      // Uppercasing makes the check case-insensitive, so "specialty" passes, and the converters
      // receive the uppercase form.
      _msgSetTemplate = _args[2].toUpperCase();
      
      //
      // Validate message set template value
      //
      if (! _msgSetTemplate.equals("ACE") && ! _msgSetTemplate.equals("SA") &&
    		  ! _msgSetTemplate.equals("GSA") && ! _msgSetTemplate.equals("SPECIALTY"))
              {
        	  
    	  	String msg = "Invalid message set template.  Expecting \"ACE\" or \"GSA\" or \"SA\" or \"Specialty\"." + 
    	  		  "  Received \"" + _msgSetTemplate + "\"";
    	  	// Each validation exception lands in the catch at the end of run, which only prints
    	  	// its stack trace, so no converter runs.
    	  	throw (new Exception(msg));
      }
      
      // 
      // Validate that source is a directory
      //
      if (! _sourceFile.isDirectory()) {
        String msg = "Source directory <" + _sourceFile + "> is either not a directory or does not exist.";
        throw(new Exception(msg));
      }
      
      //
      // Validate that backup is a directory
      //
      if (! _backupFile.isDirectory()) {
        String msg = "Backup directory <" + _backupFile + "> is either not a directory or does not exist.";
        throw(new Exception(msg));
      }
      
      //
      // Prior to migration, ensure user is OK with backing up files
      //
      String fileList[] = _sourceFile.list();
      boolean doIt = true;
      if (!_justDoIt) {
        // One reader over System.in serves every prompt, so piped answers are not lost.
        BufferedReader bInRdr  = new BufferedReader(new InputStreamReader(System.in));
        outer_loop:
            for (int i=0; i<fileList.length; i++) {
              if (fileList[i].startsWith(".")) {
                //
                // Ignore all file names beginning with a period ('.')
                //
                P("File <" + fileList[i] + "> found and ignored...");
                continue outer_loop;
              } else {
                String bFile = _backupFile + "/" + fileList[i];
                // Only a regular file of the same name triggers a prompt; a directory with that
                // name does not.
                if (new File(bFile).exists() && new File(bFile).isFile()) {
                  //
                  // File exists.  Ask user for permission to proceed.
                  //
                  inner_loop:
                    while (true) {                 
                      P();
                      P("*");
                      P("*");
                      P("**********************");
                      P("Warning!  The file <" + fileList[i] + "> has been found");
                      P("    in backup directory <" + _backupFile + ">.");
                      P("Backing up <" + fileList[i] + "> from source directory");
                      P("    <" + _sourceFileName + ">");
                      P("    will overwrite the previous backup.");
                      P("Press 'Y' <return> to continue with backup or 'N' <return> to quit WITHOUT migrating");
                      P("**********************");
                      P();
                      String         response = "";
                      String         recd = bInRdr.readLine();
                      // readLine returns null at the end of input. No answer can come, so the
                      // migration is aborted as if 'N' had been typed.
                      if (recd == null) {
                        //
                        // No more input: quit WITHOUT migrating
                        //
                        doIt = false;
                        break inner_loop;
                      } else {
                        response = recd;
                      }           
                      // Answers are uppercased but not trimmed, so "y" continues while "y " is
                      // rejected and the prompt repeats.
                      response = response.toUpperCase();
                      if (response.equals("Y")) {
                        // This break leaves only the prompt loop; the outer loop moves on and may
                        // prompt again for the next file.
                        break;
                      } else if (response.equals("N")) {
                        doIt = false;
                        break;
                      } else {
                        P("Invalid response: <" + response + ">" );
                      }
                    }  // end inner loop
                }
              }
              //
              // If user requested abort, exit the outer loop.
              //
              if (doIt == false) {
                // A single refusal stops checking the remaining files and skips the conversion
                // pass.
                break outer_loop;
              }      
            }      // end outer loop
      }
      //
      // Execute only if user hasn't aborted the program
      //
      if (doIt != false) {
        if (DEBUG1) P("  Files found in <" + _sourceFileName + ">");
        outer_loop:
          for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].startsWith(".")) {
              //
              // Ignore all file names beginning with a period ('.')
              //
              P("File <" + fileList[i] + "> found and ignored...");
              continue outer_loop;
            } else {
              String sFile = _sourceFileName + "/" + fileList[i];
              String bFile = _backupFile + "/" + fileList[i];
              // Subdirectories and other non-regular entries are passed over without a message.
              // Each regular file gets its own converter, built from its source path, the same
              // name in the backup directory and the template.
              if (new File(sFile).isFile()) {
                if (DEBUG1) P("    " + fileList[i]);
                TDSParserConverter converter = new TDSParserConverter(sFile,bFile,_msgSetTemplate);

                converter.run();
              }
            }
          }
      } else {
        P("Migration aborted per user request!");
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    
  }

  //
  // Simple printing methods
  //
  public static void    P() { P("");   }
  /**
   * All console output goes through here to standard output.
   */
  public static void    P(String string) { System.out.println(string);   }
      
}
