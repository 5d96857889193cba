/*
 * Runs the structure-update tool on small SKOS vocabularies and checks the communities it leaves
 * behind. Each run writes a Turtle file, points the tudata.rdf.resource setting at it and calls
 * Main.main. Communities are then looked up by name prefix through Main's community service. The
 * three runs share the same database, so each later run checks how an existing structure is
 * updated.
 */
package de.daltato.ulb.tudata.structureupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dspace.content.Community;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest extends AbstractDSpaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every vocabulary gets the skos and ex prefixes put in front of it. The .ttl path is the
     * temporary file's path with a suffix added, so it lies in the temporary folder and is removed
     * along with it.
     */
    private void runOn(String turtle) throws Exception {
        File file = tmp.newFile();
        File ttl = new File(file.getPath() + ".ttl");
        Files.write(ttl.toPath(), Collections.singleton("@prefix skos: <http://www.w3.org/2004/02/skos/core#> .\n"
                + "@prefix ex: <http://example.org/voc/> .\n" + turtle), StandardCharsets.UTF_8);
        Main.configurationService.setProperty("tudata.rdf.resource", ttl.getPath());
        Main.main(new String[0]);
    }

    /**
     * Filters every community by name prefix, which keeps communities created elsewhere out of the
     * counts.
     */
    private List<Community> named(String prefix) throws Exception {
        return Main.communityService.findAll(context).stream().filter(c -> c.getName().startsWith(prefix))
                .collect(Collectors.toList());
    }

    @Test
    public void conceptsBecomeCommunitiesAndARerunRenames() throws Exception {
        // The top concept has five narrower concepts; n1, n2 and n3 carry only altLabel.
        String tree = "ex:top skos:topConceptOf ex:scheme ; skos:narrower ex:n1, ex:a, ex:n2, ex:b, ex:n3 .\n"
                + "ex:a skos:prefLabel \"SKOS A de\"@de, \"SKOS A en\"@en ; skos:narrower ex:a1 .\n"
                + "ex:a1 skos:prefLabel \"SKOS A1\" .\n"
                + "ex:n1 skos:altLabel \"no label\" . ex:n2 skos:altLabel \"no label\" . ex:n3 skos:altLabel \"no label\" .\n";
        // Concept b has both an English and an untagged prefLabel, and the test expects the
        // English one to be used.
        runOn(tree + "ex:b skos:prefLabel \"SKOS B en\"@en, \"SKOS B\" .\n");

        List<Community> all = named("SKOS");
        assertEquals(3, all.size());
        // A is named by its German label rather than its English one. Although it is narrower than
        // ex:top, it has no parent community, while A1 sits under A.
        Community a = named("SKOS A de").get(0);
        assertTrue(a.getParentCommunities().isEmpty());
        assertEquals(a, named("SKOS A1").get(0).getParentCommunities().get(0));
        Community b = named("SKOS B en").get(0);
        assertTrue(b.getParentCommunities().isEmpty());

        // After b's label changes, a second run keeps the same community, with the same ID, under
        // the new name.
        runOn(tree + "ex:b skos:prefLabel \"SKOS B renamed\"@en .\n");
        assertEquals(3, named("SKOS").size());
        assertEquals(b.getID(), named("SKOS B renamed").get(0).getID());

        // A whole different vocabulary still leaves three SKOS communities.
        runOn("ex:t1 skos:topConceptOf ex:scheme ; skos:narrower ex:c . ex:t2 skos:topConceptOf ex:scheme .\n"
                + "ex:c skos:prefLabel \"SKOS C\" .\n");
        assertEquals(3, named("SKOS").size());
    }
}
