package com.ibm.etr.migration;

import static com.ibm.etr.migration.TDSParserConverterDriver.P;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TDSParserConverter {

  //
  // A parser setting in ESQL (Properties.MessageSet = 'x') or in a message flow
  // (messageSetProperty="x").  Groups 1 and 3 hold the text up to the value, 2 and 4 the setting.
  //
  protected static final Pattern SETTING = Pattern.compile(
      "(Properties\\.Message(Domain|Set|Format)\\s*=\\s*')[^']*'" +
      "|(message(Domain|Set|Format)Property=\")[^\"]*\"");

  protected String       _sourceFileName = "";
  protected String       _backupFileName = "";
  protected String       _msgSetTemplate = "";

  public TDSParserConverter(String sourceFileName, String backupFileName, String msgSetTemplate)
  {
    _sourceFileName = sourceFileName;
    _backupFileName = backupFileName;
    _msgSetTemplate = msgSetTemplate;
  }

  public void run()
  {
    try {
      File sourceFile = new File(_sourceFileName);
      //
      // Back up the source file, replacing an earlier backup
      //
      Files.copy(sourceFile.toPath(), new File(_backupFileName).toPath(),
                 StandardCopyOption.REPLACE_EXISTING);
      P("      Backed up to <" + _backupFileName + ">");

      //
      // ISO-8859-1 maps each byte to one char, so all but the rewritten values stay byte for byte.
      //
      String text = new String(Files.readAllBytes(sourceFile.toPath()), "ISO-8859-1");
      Matcher m = SETTING.matcher(text);
      StringBuffer converted = new StringBuffer();
      int count = 0;
      while (m.find()) {
        String prefix  = (m.group(1) != null) ? m.group(1) : m.group(3);
        String setting = (m.group(2) != null) ? m.group(2) : m.group(4);
        String value   = "TDS";
        if (setting.equals("Domain")) {
          value = "MRM";
        } else if (setting.equals("Set")) {
          value = _msgSetTemplate;
        }
        m.appendReplacement(converted, Matcher.quoteReplacement(
            prefix + value + prefix.charAt(prefix.length() - 1)));
        count++;
      }
      m.appendTail(converted);
      Files.write(sourceFile.toPath(), converted.toString().getBytes("ISO-8859-1"));
      P("      Converted " + count + " parser setting(s)");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
