/*
 * Tests helper classes of the content and eperson packages against a live database. The tests
 * cover read restrictions on items and collections, the DOI URL of an item, the code and path name
 * of a community, parsing and printing of relation strings, and the email addresses of a group
 * with nested members. Each test builds its data through the base class helpers.
 */
package de.daltato.ulb.tudata.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.daltato.ulb.tudata.AbstractDSpaceTest;
import de.daltato.ulb.tudata.eperson.GroupUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.dspace.authorize.factory.AuthorizeServiceFactory;
import org.dspace.authorize.service.AuthorizeService;
import org.dspace.content.Collection;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;
import org.dspace.identifier.DOI;
import org.dspace.identifier.DOIIdentifierProvider;
import org.dspace.identifier.factory.IdentifierServiceFactory;
import org.dspace.identifier.service.DOIService;
import org.junit.Test;

public class HelpersTest extends AbstractDSpaceTest {
    private final AuthorizeService authorizeService = AuthorizeServiceFactory.getInstance().getAuthorizeService();

    @Test
    public void restrictedWhereAnonymousCannotRead() throws Exception {
        Community community = createCommunity(null, "Restrictions");
        Collection collection = createCollection(community);
        Item item = createItem(collection, "open.txt", "open", "closed.txt", "closed");
        // A fresh item keeps its default policies, so nothing in it counts as restricted.
        assertFalse(RestrictionChecker.hasReadRestrict(context, item));
        // Removing every policy of the second file makes the item count as read-restricted, while
        // its metadata stays readable.
        authorizeService.removeAllPolicies(context, item.getBundles().get(0).getBitstreams().get(1));
        assertFalse(RestrictionChecker.hasMetadataReadRestrict(context, item));
        assertTrue(RestrictionChecker.hasReadRestrict(context, item));
        // With the collection's policies gone, the checks below expect the collection to be
        // restricted but not its item or its community.
        authorizeService.removeAllPolicies(context, collection);
        String itemId = item.getID().toString(), itemHandle = item.getHandle(), collectionHandle = collection.getHandle();
        String collectionId = collection.getID().toString(), communityId = community.getID().toString();
        // Committed so that the checks by id and by path, which are given no Context from the
        // test, see the policy changes.
        context.commit();

        // The second argument names the kind of object that the id refers to.
        assertFalse(RestrictionChecker.hasMetadataReadRestrict(itemId, "ITEM"));
        assertTrue(RestrictionChecker.hasMetadataReadRestrict(collectionId, "COLLECTION"));
        assertFalse(RestrictionChecker.hasMetadataReadRestrict(communityId, "COMMUNITY"));
        // The collection's handle path is restricted and the item's is not. The same collection
        // handle under /items/ is expected to give false.
        assertTrue(RestrictionChecker.hasReadRestrict("/handle/" + collectionHandle));
        assertFalse(RestrictionChecker.hasReadRestrict("/handle/" + itemHandle));
        assertFalse(RestrictionChecker.hasReadRestrict("/items/" + collectionHandle));
    }

    @Test
    public void doiUrlOnlyForADoiThatIsNotWaiting() throws Exception {
        Collection collection = createCollection(createCommunity(null, "DOIs"));
        DOIService doiService = IdentifierServiceFactory.getInstance().getDOIService();
        Item[] items = {createItem(collection), createItem(collection), createItem(collection)};
        // There are two states for three items, so the third item gets no DOI at all.
        Integer[] states = {DOIIdentifierProvider.IS_REGISTERED, DOIIdentifierProvider.TO_BE_REGISTERED};
        for (int i = 0; i < states.length; i++) {
            DOI doi = doiService.create(context);
            doi.setDoi("10.5072/tu-" + i);
            // Each DOI is tied to its item and stored with its state.
            doi.setDSpaceObject(items[i]);
            doi.setStatus(states[i]);
            doiService.update(context, doi);
        }
        // Only the registered DOI yields a URL, the resolver address followed by the DOI. A DOI
        // still to be registered and an item without a DOI both give null.
        assertEquals("https://doi.org/10.5072/tu-0", ItemServiceUtils.getDOIURL(context, items[0]));
        assertNull(ItemServiceUtils.getDOIURL(context, items[1]));
        assertNull(ItemServiceUtils.getDOIURL(context, items[2]));
    }

    @Test
    public void communityTGroupAndPathName() throws Exception {
        Community group = createCommunity(createCommunity(createCommunity(null, "Top"), "Dept"), "Group");
        // The code is stored in dc.description.abstract of the community, with no language.
        content.getCommunityService().setMetadataSingleValue(context, group, "dc", "description", "abstract", null, "T123456");
        assertEquals("T123456", Utils.getCommunityTGroup(group));
        // The path name joins the community names from the top down with " / ".
        assertEquals("Top / Dept / Group", Utils.getCommunityStrukturName(group));
    }

    @Test
    public void relationsParseAndPrint() {
        // Three semicolon-separated parts fill the relation type, identifier type and identifier,
        // and leave both schema fields null. The string prints back unchanged.
        DCRelation three = new DCRelation("IsPartOf;DOI;10.1/x");
        assertEquals(Arrays.asList("IsPartOf", "DOI", "10.1/x", null, null), Arrays.asList(three.getRelationType(),
                three.getIdentifierType(), three.getIdentifier(), three.getSchemaName(), three.getSchemaURI()));
        assertEquals("IsPartOf;DOI;10.1/x", three.toString());
        DCRelation five = new DCRelation("References;URL;https://x.example;DataCite;https://schema.example");
        assertEquals("https://schema.example", five.getSchemaURI());
        assertEquals("References;URL;https://x.example;DataCite;https://schema.example", five.toString());
        // With only two parts, the test expects even the relation type to stay null.
        DCRelation two = new DCRelation("IsPartOf;DOI");
        assertNull(two.getRelationType());
        assertNull(two.getIdentifier());
    }

    @Test
    public void groupEmailsWithNestedGroupsEachOnce() throws Exception {
        GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();
        Group group = groupService.create(context);
        Group nested = groupService.create(context);
        groupService.addMember(context, group, createEPerson("member@example.org"));
        groupService.addMember(context, group, admin);
        groupService.addMember(context, nested, createEPerson("nested@example.org"));
        groupService.addMember(context, nested, admin);
        // The administrator is in both groups and nested is a member of group, so the
        // administrator can be reached twice.
        groupService.addMember(context, group, nested);
        String emails = GroupUtils.getEmailsFromGroup(group);
        assertEquals(new HashSet<>(Arrays.asList("member@example.org", "nested@example.org", "admin@example.org")),
                new HashSet<>(Arrays.asList(emails.split(";"))));
        // The set comparison above would hide a repeat; the count of three shows that each address
        // appears once.
        assertEquals(3, emails.split(";").length);
        // A group without members gives an empty string, not null.
        assertEquals("", GroupUtils.getEmailsFromGroup(groupService.create(context)));
    }
}
