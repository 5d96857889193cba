/*
 * Queries the project authority through DSpace's choice authority service for the field
 * dc_relation_ispartof, using the project data of the test configuration. keys reduces a result to
 * its authority keys, the project numbers, so that order and paging can be checked.
 */
package de.daltato.ulb.tudata.content.authority;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dspace.content.authority.Choices;
import org.dspace.content.authority.factory.ContentAuthorityServiceFactory;
import org.dspace.content.authority.service.ChoiceAuthorityService;
import org.junit.Test;

public class ProjectAuthorityTest extends AbstractDSpaceTest {
    private static final String FIELD = "dc_relation_ispartof";
    private final ChoiceAuthorityService choices = ContentAuthorityServiceFactory.getInstance().getChoiceAuthorityService();

    private static List<String> keys(Choices found) {
        return Arrays.stream(found.values).map(c -> c.authority).collect(Collectors.toList());
    }

    @Test
    public void projectsAreFoundByLabelAndKeyedByNumber() throws Exception {
        // The upper-case query finds labels written in mixed case.
        Choices soil = choices.getMatches(FIELD, "SOIL", null, 0, 10, "en");
        assertEquals(Arrays.asList("P-1001", "P-1003"), keys(soil));
        assertEquals("Deutsche Forschungsgemeinschaft DFG-445566: Soil moisture networks", soil.values[0].label);

        // all, sorted by funder id, funder name, project name; paged with the same keys
        Choices first = choices.getMatches(FIELD, "", null, 0, 2, "en");
        // The empty query matches every project. Start 0 with limit 2 gives the first two, and
        // more is set.
        assertEquals(Arrays.asList("P-1002", "P-1004"), keys(first));
        assertTrue(first.more);
        // Start 4 leaves only the fifth project, and more is cleared.
        Choices last = choices.getMatches(FIELD, "", null, 4, 2, "en");
        assertEquals(Arrays.asList("P-1005"), keys(last));
        assertFalse(last.more);

        // getLabel finds a project by its number and returns the same label a search shows; an
        // unknown number gives null.
        assertEquals(soil.values[1].label, choices.getLabel(FIELD, "P-1003", "en"));
        assertNull(choices.getLabel(FIELD, "P-9999", "en"));
        assertEquals(2, choices.getBestMatch(FIELD, "e", null, "en").values.length);
    }
}
