package de.daltato.ulb.tudata.dataimport.structure;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureImportTest extends AbstractDSpaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();

    /** Two top units (one with a 5-character child that has a child), a unit without MAGruppe, an EM unit. */
    protected String writeUnits() throws Exception {
        File file = tmp.newFile("units.json");
        Files.write(file.toPath(), Collections.singleton("["
                + "{\"Objektkürzel\":\"9010000\",\"Objektbezeichnung\":\"Faculty One\",\"MAGruppe\":\"M\"},"
                + "{\"Objektkürzel\":\"9012300\",\"Objektbezeichnung\":\"Institute\",\"MAGruppe\":\"M\"},"
                + "{\"Objektkürzel\":\"9012345\",\"Objektbezeichnung\":\"Chair\",\"MAGruppe\":\"M\"},"
                + "{\"Objektkürzel\":\"9020000\",\"Objektbezeichnung\":\"Faculty Two\",\"MAGruppe\":\"M\"},"
                + "{\"Objektkürzel\":\"9024567\",\"Objektbezeichnung\":\"Lab\",\"MAGruppe\":\"M\"},"
                + "{\"Objektkürzel\":\"9030000\",\"Objektbezeichnung\":\"No staff\",\"MAGruppe\":\"\"},"
                + "{\"Objektkürzel\":\"9012399\",\"Objektbezeichnung\":\"EM Emeriti\",\"MAGruppe\":\"M\"}]"),
                StandardCharsets.UTF_8);
        return file.getPath();
    }

    @Test
    public void groupImporterCreatesOneGroupPerTrimmedCode() throws Exception {
        String units = writeUnits();
        assertEquals(0, catchSystemExit(() -> GroupImporter.main(new String[] {"-in", units})));
        assertEquals(0, catchSystemExit(() -> GroupImporter.main(new String[] {"-in", units})));

        for (String code : new String[] {"901", "90123", "9012345", "902", "9024567"}) {
            assertNotNull(code, groupService.findByName(context, code));
            assertEquals(code, 1, groupService.search(context, code).stream()
                    .filter(g -> g.getName().equals(code)).count());
        }
        assertNull(groupService.findByName(context, "903"));
        assertNull(groupService.findByName(context, "9012399"));
    }
}
