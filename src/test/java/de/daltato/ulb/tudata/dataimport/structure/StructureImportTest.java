/*
 * Runs the command-line tools that turn a list of organisational units into groups, communities
 * and configuration files. Each tool runs through its main method, and catchSystemExit captures
 * the exit status instead of ending the JVM. writeUnits supplies seven units; the expectations
 * keep five, leaving out the unit with an empty MAGruppe and the one named with EM. Units are
 * keyed by their codes with trailing zeros removed, and the community tree follows these codes by
 * length. The importers run twice to show that a second run adds nothing.
 */
package de.daltato.ulb.tudata.dataimport.structure;

import static com.github.stefanbirkner.systemlambda.SystemLambda.catchSystemExit;
import static com.github.stefanbirkner.systemlambda.SystemLambda.tapSystemOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dspace.content.Community;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CommunityService;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StructureImportTest extends AbstractDSpaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();
    private final GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();

    /** Two top units (one with a 5-character child that has a child), a unit without MAGruppe, an EM unit. */
    protected String writeUnits() throws Exception {
        // Written with an explicit UTF-8 charset because the keys contain a non-ASCII character.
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
        // Run twice on the same file; the loop below expects exactly one group per code, so the
        // second run must create no duplicates.
        assertEquals(0, catchSystemExit(() -> GroupImporter.main(new String[] {"-in", units})));
        assertEquals(0, catchSystemExit(() -> GroupImporter.main(new String[] {"-in", units})));

        // Codes lose their trailing zeros: 9010000 becomes 901, 9012300 becomes 90123, and
        // 9012345, which has none, stays whole.
        for (String code : new String[] {"901", "90123", "9012345", "902", "9024567"}) {
            assertNotNull(code, groupService.findByName(context, code));
            // findByName shows that a group exists; search with an exact-name filter counts every
            // group of that name, which is how a duplicate would show.
            assertEquals(code, 1, groupService.search(context, code).stream()
                    .filter(g -> g.getName().equals(code)).count());
        }
        // 903 had an empty MAGruppe and 9012399 is the EM unit; neither gets a group, the EM unit
        // not even under its full code.
        assertNull(groupService.findByName(context, "903"));
        assertNull(groupService.findByName(context, "9012399"));
    }

    @Test
    public void communityImporterBuildsTheTreeByCodeLengthOnce() throws Exception {
        String units = writeUnits();
        assertEquals(0, catchSystemExit(() -> CommunityImporter.main(new String[] {"-in", units})));
        assertEquals(0, catchSystemExit(() -> CommunityImporter.main(new String[] {"-in", units})));

        // Each community is found by the code in its dc.description.abstract. The institute 90123
        // sits below 901, and the chair sits below 90123.
        assertEquals("Faculty One", community("901", null).getName());
        assertEquals("Institute", community("90123", "901").getName());
        assertEquals("Chair", community("9012345", "90123").getName());
        // The lab 9024567 has no five-digit parent unit, so it hangs directly below 902.
        community("902", null);
        community("9024567", "902");
        // The unit without staff gets no community.
        assertNull(CommunityImporter.findCommunityByShortDescription(context, null, "903"));
    }

    /** The one community with this code, below the community with the parent code (none: at the top). */
    private Community community(String code, String parentCode) throws Exception {
        // Searches all communities rather than using the importer's lookup, so a duplicate from
        // the second run would show up as a second match.
        List<Community> found = communityService.findAll(context).stream()
                .filter(c -> code.equals(communityService.getMetadataFirstValue(c, "dc", "description", "abstract", null)))
                .collect(Collectors.toList());
        assertEquals(code, 1, found.size());
        // Only the first parent is checked; a top-level community must have none.
        List<Community> parents = found.get(0).getParentCommunities();
        if (parentCode == null) {
            assertTrue(code, parents.isEmpty());
        } else {
            assertEquals(code, parentCode, communityService.getMetadataFirstValue(parents.get(0), "dc", "description", "abstract", null));
        }
        return found.get(0);
    }

    @Test
    public void configuratorsWriteRolesAndSubjectPairs() throws Exception {
        String units = writeUnits();
        String roles = tmp.getRoot() + "/roles.cfg";
        // Writes one line per kept unit, in input order, with each role key set to the same
        // trimmed code.
        assertEquals(0, catchSystemExit(() -> RoleCfgConfigurator.main(new String[] {"-in", units, "-out", roles})));
        assertEquals(Arrays.asList("authentication-shibboleth.role.901 = 901", "authentication-shibboleth.role.90123 = 90123",
                "authentication-shibboleth.role.9012345 = 9012345", "authentication-shibboleth.role.902 = 902",
                "authentication-shibboleth.role.9024567 = 9024567"), Files.readAllLines(new File(roles).toPath()));

        File dfg = tmp.newFile("dfg.json");
        // Three subjects: one with a DNB value, one with null and one with an empty string.
        Files.write(dfg.toPath(), Collections.singleton("[{\"DFG Fach\":\"409-01\",\"DFG Fachbezeichnung\":\"Informatics\",\"DNB\":\"004\"},"
                + "{\"DFG Fach\":\"999-01\",\"DFG Fachbezeichnung\":\"None\",\"DNB\":null},"
                + "{\"DFG Fach\":\"999-02\",\"DFG Fachbezeichnung\":\"Empty\",\"DNB\":\"\"}]"), StandardCharsets.UTF_8);
        String pairs = tmp.getRoot() + "/pairs.xml";
        assertEquals(0, catchSystemExit(() -> ConfigSubjectDdc.main(new String[] {"-in", dfg.getPath(), "-out", pairs})));
        String xml = new String(Files.readAllBytes(new File(pairs).toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<value-pairs value-pairs-name=\"dfg_fach\" dc-term=\"classification\">"));
        assertTrue(xml, xml.contains("<displayed-value>409-01 Informatics</displayed-value>"));
        // Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one counts
        // the pair elements. There is exactly one, so only the subject with a non-empty DNB value
        // makes a pair.
        assertEquals(xml, 1, xml.split("<pair>", -1).length - 1);
    }

    @Test
    public void readKeepsUnitsWithStaffAndNoEmeriti() throws Exception {
        // read itself drops the unit with an empty MAGruppe and the EM unit; the codes come back
        // untrimmed and in input order.
        List<OrganiEinheit> units = JsonReader.read(writeUnits());
        assertEquals(Arrays.asList("9010000 Faculty One", "9012300 Institute", "9012345 Chair", "9020000 Faculty Two", "9024567 Lab"),
                units.stream().map(u -> u.getTNummer() + " " + u.getBezeichnung()).collect(Collectors.toList()));
    }

    @Test
    public void anUnknownFlagEndsWithStatusOne() throws Exception {
        // An unrecognised flag is reported on standard output, and the tool ends with status 1.
        String out = tapSystemOut(() -> assertEquals(1, catchSystemExit(() -> GroupImporter.main(new String[] {"-x", "units.json"}))));
        assertTrue(out, out.contains("Can't recognize that flag:-x"));
    }
}
