/*
 * Tests run TDSParserConverterDriver.main end to end. Each test builds source and backup
 * directories under a temporary folder, feeds prompt answers through standard input, and captures
 * everything printed to standard output and error in one buffer. It then checks both the printed
 * text and the file contents. setUp must run before run(), because it redirects the streams and
 * creates the folders; tearDown restores the streams saved when the test instance was created.
 * Files are written and read as UTF-8, while the converter works in ISO-8859-1, which leaves
 * non-ASCII bytes unchanged.
 */
package com.ibm.etr.migration;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TDSParserConverterDriverTest {
  @Rule public TemporaryFolder _tmp = new TemporaryFolder();

  /**
   * These fields capture the original streams at construction, before setUp replaces them, so
   * tearDown can put them back.
   */
  protected InputStream _in  = System.in;
  protected PrintStream _out = System.out;
  protected PrintStream _err = System.err;
  protected ByteArrayOutputStream _printed = new ByteArrayOutputStream();
  protected File _src;
  protected File _bak;

  @Before
  public void setUp() throws Exception
  {
    // The field is static, so it is reset before each test to keep one test's value from carrying
    // over to the next.
    TDSParserConverterDriver._justDoIt = false;
    // Both streams share one autoflushing buffer, so messages and stack traces land in a single
    // string in the order they were printed.
    System.setOut(new PrintStream(_printed, true));
    System.setErr(new PrintStream(_printed, true));
    _src = _tmp.newFolder("src");
    _bak = _tmp.newFolder("bak");
  }

  @After
  public void tearDown()
  {
    System.setIn(_in);
    System.setOut(_out);
    System.setErr(_err);
  }

  //
  // Runs the program with the answers piped into standard input, one line each.
  //
  protected String run(String[] answers, String... args)
  {
    String typed = "";
    for (int i = 0; i < answers.length; i++) {
      typed += answers[i] + "\n";
    }
    // Each answer becomes one line. With an empty array, standard input is empty, and the
    // overwrite test relies on that to see the abort at end of input.
    System.setIn(new ByteArrayInputStream(typed.getBytes()));
    // Clearing the buffer here makes the returned text cover only this call, not earlier runs in
    // the same test.
    _printed.reset();
    TDSParserConverterDriver.main(args);
    return _printed.toString();
  }

  protected File write(File dir, String name, String text) throws Exception
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  protected String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  public void wrongParametersPrintUsage() throws Exception
  {
    // The first set has two arguments and the second has four, with a lowercase fourth. Both must
    // give the usage error without listing any files.
    String[][] argsList = { { _src.getPath(), _bak.getPath() },
                            { _src.getPath(), _bak.getPath(), "SA", "backup" } };
    for (int i = 0; i < argsList.length; i++) {
      String printed = run(new String[0], argsList[i]);
      assertTrue(printed.contains("ERROR!  Exactly three parms required."));
      assertTrue(printed.contains("Program ends without processing!!."));
      assertFalse(printed.contains("Files found"));
    }
  }

  @Test
  public void invalidParametersPrintErrorAndTouchNothing() throws Exception
  {
    File esql = write(_src, "a.esql", "SET OutputRoot.Properties.MessageSet = 'X';");
    String missing = new File(_tmp.getRoot(), "missing").getPath();
    assertTrue(run(new String[0], _src.getPath(), _bak.getPath(), "XYZ", "BACKUP")
        .contains("Invalid message set template."));
    assertTrue(run(new String[0], esql.getPath(), _bak.getPath(), "SA", "BACKUP")
        .contains("Source directory <" + esql.getPath() + "> is either not a directory"));
    assertTrue(run(new String[0], _src.getPath(), missing, "SA", "BACKUP")
        .contains("Backup directory <" + missing + "> is either not a directory"));
    // None of the three invalid runs may have changed the source or written a backup.
    assertEquals("SET OutputRoot.Properties.MessageSet = 'X';", read(esql));
    assertEquals(0, _bak.list().length);

    // A trailing separator on the source path is accepted, and the lowercase template is written
    // in upper case, so 'gsa' becomes 'GSA'.
    run(new String[0], _src.getPath() + "/", _bak.getPath(), "gsa", "BACKUP");
    assertEquals("SET OutputRoot.Properties.MessageSet = 'GSA';", read(esql));
  }

  @Test
  public void backupSkipsPromptsAndMigratesRegularFiles() throws Exception
  {
    String original = "<node messageSetProperty=\"OLD\"/>\n";
    File flow = write(_src, "a.msgflow", original);
    File hidden = write(_src, ".project", original);
    write(_bak, "a.msgflow", "earlier backup");
    new File(_src, "sub").mkdir();
    File nested = write(new File(_src, "sub"), "b.msgflow", original);

    String printed = run(new String[0], _src.getPath(), _bak.getPath(), "ACE", "BACKUP");
    // With BACKUP as the fourth argument, the earlier backup is overwritten without a warning. The
    // dot file is reported and skipped, and the file in sub is left alone, so only a.msgflow lands
    // in the backup directory.
    assertFalse(printed.contains("Warning!"));
    assertTrue(printed.contains("File <.project> found and ignored..."));
    assertEquals(original, read(new File(_bak, "a.msgflow")));
    assertEquals("<node messageSetProperty=\"ACE\"/>\n", read(flow));
    assertEquals(original, read(hidden));
    assertEquals(original, read(nested));
    assertEquals(1, _bak.list().length);
  }

  @Test
  public void failedBackupLeavesFileUnconvertedAndGoesOn() throws Exception
  {
    File a = write(_src, "a.msgflow", "<n messageSetProperty=\"OLD\"/>");
    File b = write(_src, "b.msgflow", "<n messageSetProperty=\"OLD\"/>");
    // A non-empty directory at the backup path makes Files.copy with REPLACE_EXISTING throw. The
    // converter prints the exception before rewriting anything, so a stays unchanged while b is
    // still converted.
    new File(_bak, "a.msgflow").mkdir();
    write(new File(_bak, "a.msgflow"), "x", "");

    String printed = run(new String[0], _src.getPath(), _bak.getPath(), "SA", "BACKUP");
    assertTrue(printed.contains("Exception"));
    assertEquals("<n messageSetProperty=\"OLD\"/>", read(a));
    assertEquals("<n messageSetProperty=\"SA\"/>", read(b));
    assertTrue(printed.contains("Program ends normally."));
  }

  /**
   * The timeout ends the test if a prompt keeps waiting for input.
   */
  @Test(timeout = 20000)
  public void overwritePromptAsksAgainThenAbortsOrGoesAhead() throws Exception
  {
    File flow = write(_src, "a.msgflow", "<node messageFormatProperty=\"XML\"/>");
    File backup = write(_bak, "a.msgflow", "earlier backup");
    File other = write(_src, "b.msgflow", "<node messageFormatProperty=\"XML\"/>");
    write(_bak, "b.msgflow", "earlier backup");

    String printed = run(new String[] { "maybe", "", "N" }, _src.getPath(), _bak.getPath(), "SA");
    // Each answer, valid or not, follows its own warning, so the three answers maybe, empty and N
    // give three warnings. Invalid answers are echoed in upper case.
    assertEquals(3, printed.split("Warning!  The file <").length - 1);
    assertTrue(printed.contains("Invalid response: <MAYBE>"));
    assertTrue(printed.contains("Invalid response: <>"));
    assertTrue(printed.contains("Migration aborted per user request!"));
    assertEquals("earlier backup", read(backup));
    assertEquals("<node messageFormatProperty=\"XML\"/>", read(flow));

    // At the end of input no answer can come: the migration is aborted.
    assertTrue(run(new String[0], _src.getPath(), _bak.getPath(), "SA")
        .contains("Migration aborted per user request!"));
    assertEquals("earlier backup", read(backup));

    // One y is needed per file, since both have earlier backups. Afterwards the backup holds the
    // pre-conversion text and the Format value becomes TDS.
    run(new String[] { "y", "y" }, _src.getPath(), _bak.getPath(), "SA");
    assertEquals("<node messageFormatProperty=\"XML\"/>", read(backup));
    assertEquals("<node messageFormatProperty=\"TDS\"/>", read(flow));
    assertEquals("<node messageFormatProperty=\"TDS\"/>", read(other));
  }

  @Test
  public void conversionRewritesOnlyParserSettingValues() throws Exception
  {
    // Six settings match here: Domain, Set and Format in the ESQL lines, plus all three
    // attributes, including the empty messageSetProperty. MessageType is not a matched name. The
    // UTF-8 bytes of café survive the ISO-8859-1 round trip unchanged.
    File esql = write(_src, "a.esql",
        "SET OutputRoot.Properties.MessageDomain='XMLNSC';\r\n" +
        "SET OutputRoot.Properties.MessageSet  =  'OLD';\r\n" +
        "SET OutputRoot.Properties.MessageType = 'order';\r\n" +
        "SET OutputRoot.Properties.MessageFormat = 'XML1'; -- caf\u00e9\r\n" +
        "<n messageDomainProperty=\"BLOB\" messageSetProperty=\"\" messageFormatProperty=\"CWF\"/>\n");
    // Without the Properties. prefix this line does not match, so this file reports zero
    // conversions.
    File plain = write(_src, "b.txt", "MessageSet = 'OLD'\r\n");

    String printed = run(new String[0], _src.getPath(), _bak.getPath(), "SPECIALTY", "BACKUP");
    assertEquals(
        "SET OutputRoot.Properties.MessageDomain='MRM';\r\n" +
        "SET OutputRoot.Properties.MessageSet  =  'SPECIALTY';\r\n" +
        "SET OutputRoot.Properties.MessageType = 'order';\r\n" +
        "SET OutputRoot.Properties.MessageFormat = 'TDS'; -- caf\u00e9\r\n" +
        "<n messageDomainProperty=\"MRM\" messageSetProperty=\"SPECIALTY\" messageFormatProperty=\"TDS\"/>\n",
        read(esql));
    assertEquals("MessageSet = 'OLD'\r\n", read(plain));
    assertTrue(printed.contains("Converted 6 parser setting(s)"));
    assertTrue(printed.contains("Converted 0 parser setting(s)"));
  }
}
