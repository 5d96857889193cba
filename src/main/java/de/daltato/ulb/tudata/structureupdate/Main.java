/*
 * Builds the DSpace community tree from a SKOS thesaurus: the single concept marked topConceptOf
 * is found, and its narrower concepts and their descendants become nested communities named by
 * their preferred label. An H2 table maps each concept URI to a community UUID, so reruns rename
 * and reattach existing communities rather than creating new ones. All work runs with
 * authorisation off inside one DSpace Context. On success the Context is completed and the mapping
 * connection committed.
 */
package de.daltato.ulb.tudata.structureupdate;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Community;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CommunityService;
import org.dspace.core.Context;
import org.dspace.services.ConfigurationService;
import org.dspace.services.factory.DSpaceServicesFactory;

public class Main {
    protected static CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();
    protected static ConfigurationService configurationService = DSpaceServicesFactory.getInstance().getConfigurationService();
    private static DBFactory _database;
    private static MappingTableService _mappingTableService;

    private static void init() throws FileNotFoundException {
        // init must run before loopNarrower, which reads the mapping through _mappingTableService.
        _database = new DBFactory(configurationService.getProperty("dspace.dir"));
        _mappingTableService = new MappingTableService(_database.getConnection());
    }

    public static void main(String[] args) {
        System.out.println("Starting structure update...");
        Context context = new Context();
        try {
            init();

            context.turnOffAuthorisationSystem();

            RDFReader source = new RDFReader(configurationService.getProperty("tudata.rdf.resource"));
            Property topConceptProperty = RDFReader.skosProperty("topConceptOf");
            ResIterator topIter = source.findResource(topConceptProperty);
            List<Resource> topList = topIter.toList();

            // Exactly one top concept is needed. With several, nothing is built, but the Context
            // and database are still completed; with none, get(0) throws and the catch aborts.
            if(topList.size() > 1) {
                System.err.println("more than one top concept !!! ");
            } else {
                // The top concept gets no community of its own; its narrower concepts are created
                // with a null parent.
                loopNarrower(context, RDFReader.getNarrower(topList.get(0)), null);
            }

            context.complete();
            context.restoreAuthSystemState();
            _database.complete();
            _database.cleanup();

        } catch(Exception e){
            // Any exception ends the run here: the DSpace changes are rolled back, and the mapping
            // changes are not committed and their connection is closed.
            System.out.println("Failed: " + e);
            if (context.isValid()) context.abort();
            if (_database != null) _database.cleanup();
        }
        // Printed after a failure too.
        System.out.println("Structure update finished!");
    }

    private static void loopNarrower(Context context, List<Statement> narrowers, Community parent) throws SQLException, AuthorizeException {
        Community community = null;


        for (Statement obj : narrowers) {
                // Reset for each concept so that a community from the previous sibling is never
                // reused when this concept has no mapping.
                community = null;

                Resource res = obj.getResource();

                String description = RDFReader.getLabel(res);
                if (Objects.isNull(description)) {
                    System.err.println("ERROR: attribute prefLabel missing!");
                    // Only this concept (and what lies below it) is skipped; its siblings go on.
                    continue;
                }

                String resSubject = res.getURI();
                String id = _mappingTableService.findIdBySubject(resSubject);

            if (Objects.nonNull(id)) {
                    community = (Community) communityService.findByIdOrLegacyId(context, id);
                }

                // A mapped community that still exists is reused and, when there is a parent,
                // attached to it again. If there is no mapping, or its UUID no longer resolves, a
                // new community is created under parent.
                if (Objects.nonNull(community)) {
                    if (Objects.nonNull(parent)) {
                        communityService.addSubcommunity(context, parent, community);
                    }
                } else {
                    community = communityService.create(parent, context);
                }

                communityService.setMetadata(context, community, "name", description);
                communityService.update(context, community);

                String newUuid = community.getID().toString();

                // A concept mapped to UUID A whose community no longer resolves gets a new
                // community B above, and its row is changed to B; a reused community leaves its
                // row unchanged.
                if (Objects.isNull(id)) {
                    _mappingTableService.insert(resSubject, newUuid);
                } else if (!id.equals(newUuid)) {
                    _mappingTableService.update(resSubject, newUuid);
                }

                List<Statement> narrowerList = RDFReader.getNarrower(res);

                // Depth first: the whole subtree of this concept is built before the next sibling.
                loopNarrower(context, narrowerList, community);
        }   // for Narrower end
    }   // loopNarrower function end
}
