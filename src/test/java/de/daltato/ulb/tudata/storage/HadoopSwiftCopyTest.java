/*
 * Runs the main method of HadoopSwiftCopy against a stub object store. The stub listens on the
 * port of the Swift authentication URL from the Hadoop configuration, and the test reads the
 * uploaded objects back from it. It checks both destinations, the exit status for a missing source
 * file and the message when -s is absent, and it stops the stub whatever the outcome.
 */
package de.daltato.ulb.tudata.storage;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static com.github.stefanbirkner.systemlambda.SystemLambda.tapSystemErr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swift.SwiftStub;

public class HadoopSwiftCopyTest extends AbstractDSpaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder(new File("target")); // relative to the working directory

    @Test
    public void copiesIntoTheFolderOrTheBackupDirAndFailsWithStatusOne() throws Exception {
        // the object store of core-site.xml, container "backup" of bitstore.defaultFS
        SwiftStub swift = new SwiftStub(new URL(new Configuration().get("fs.swift.service.local.auth.url")).getPort());
        try {
            byte[] bytes = "swift bytes".getBytes(StandardCharsets.UTF_8);
            File file = tmp.newFile("data.txt");
            Files.write(file.toPath(), bytes);

            // With -d, the file keeps its name below that directory in the container backup,
            // without the leading slash in the object name.
            assertEquals(0, catchSystemExit(() -> HadoopSwiftCopy.main(new String[] {"-s", file.getPath(), "-d", "/dir"})));
            assertArrayEquals(bytes, swift.get("backup", "dir/data.txt"));

            // Without -d, the file goes under backups/; here the source is given as an absolute
            // path.
            assertEquals(0, catchSystemExit(() -> HadoopSwiftCopy.main(new String[] {"-s", file.getAbsolutePath()})));
            assertArrayEquals(bytes, swift.get("backup", "backups/data.txt"));

            // A source file that doesn't exist ends with status 1.
            assertEquals(1, catchSystemExit(() -> HadoopSwiftCopy.main(new String[] {"-s", file.getPath() + ".missing"})));

            // With no arguments, the error goes to standard error and names the missing -s.
            String err = tapSystemErr(() -> assertEquals(1, catchSystemExit(() -> HadoopSwiftCopy.main(new String[0]))));
            assertTrue(err, err.contains("-s is required"));
        } finally {
            swift.stop();
        }
    }
}
