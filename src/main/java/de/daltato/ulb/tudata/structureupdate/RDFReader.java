/*
 * Loads an RDF model from a URL or file with Jena and answers SKOS questions about it for Main:
 * which resources carry a property, what a concept's preferred label is, and which narrower
 * statements it has. The model is filled once in the constructor and only read afterwards.
 * getLabel and getNarrower work on resources taken from it.
 */
package de.daltato.ulb.tudata.structureupdate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.List;

import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CommunityService;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.EPersonService;

public class RDFReader {
    protected static final String RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    protected static final Resource resource(String local){ return ResourceFactory.createResource(RDF_URI + local);}
    protected static final Property property(String local){ return ResourceFactory.createProperty(RDF_URI, local);}
    /**
     * Builds a property in the SKOS core namespace; skosProperty("narrower") gives skos:narrower.
     */
    protected static final Property skosProperty(String local){ return ResourceFactory.createProperty("http://www.w3.org/2004/02/skos/core#", local);}

    protected static CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();
    protected static EPersonService ePersonService = EPersonServiceFactory.getInstance().getEPersonService();

    Model _rdfModel = ModelFactory.createDefaultModel();

    public RDFReader(String url) {
        try {
            // Read failures are only printed, so construction still succeeds and lookups see
            // whatever the model holds.
            _rdfModel.read(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Model getModel() {
        return _rdfModel;
    }

    /**
     * Search for the given property in the created model
     * @param property property to look for
     * @return the result iterator
     */
    protected ResIterator findResource(Property property) {
        // Lists each distinct subject that has the property, whatever its value.
        return _rdfModel.listResourcesWithProperty(property);
    }

    /**
     * get the prefLabel of the given resource, preferring German, then English, then no language
     * @param res the resource
     * @return the title if present, null otherwise
     */
    protected static String getLabel(Resource res) {
        String description = null;
        StmtIterator labels = res.listProperties(skosProperty("prefLabel"));
        String text_de = null;
        String text_en = null;
        String text = null;

        // A later label in the same language overwrites an earlier one. Tags other than exactly
        // de, en or none, such as de-DE or fr, are ignored.
        while( labels.hasNext()) {
            Statement st = labels.nextStatement();
            String language = st.getLanguage();
            // Jena gives an empty string, not null, for a literal without a language tag, and the
            // empty case matches that.
            switch (language) {
                case "de":
                    text_de = st.getString();
                    break;
                case "en":
                    text_en = st.getString();
                    break;
                case "":    // default no language
                    text = st.getString();
                    break;
            }
        }

        // Preference is German, then English, then untagged: labels Physik@de and Physics@en give
        // Physik, and a concept with only fr labels gives null.
        description = (text_de != null ?
                text_de :
                (text_en != null ? text_en : text));

        return description;
    }

    protected static List<Statement> getNarrower(Resource res) {
        // Each statement's object is a narrower concept, which Main takes with getResource.
        return res.listProperties(skosProperty("narrower")).toList();
    }
}
