/*
 * Answers DSpace choice-authority lookups for research projects from a list loaded once at class
 * initialization. The list comes from a JSON array, opened from a URL or a file path given in the
 * configuration property "project.json.url". getMatches either pages through the whole list for an
 * empty query or pages through the substring matches built by getMatchedList. getBestMatch takes
 * the first two matches, and getLabel maps a project number back to its display text. All lookups
 * read the same static list, which is sorted by funder id, funder name and project name and is not
 * reassigned anywhere in this class.
 */
package de.daltato.ulb.tudata.content.authority;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dspace.content.Collection;
import org.dspace.content.authority.Choice;
import org.dspace.content.authority.ChoiceAuthority;
import org.dspace.content.authority.Choices;
import org.dspace.services.CachingService;
import org.dspace.services.factory.DSpaceServicesFactory;
import org.dspace.services.model.Cache;
import org.dspace.services.model.CacheConfig;

public class ProjectAuthority implements ChoiceAuthority {
    private static Logger log = Logger.getLogger(ProjectAuthority.class);
    /**
     * Filled during class initialization; if reading fails midway, the projects parsed so far are
     * kept, sorted and used, and the failure is only logged.
     */
    private static List<Project> values=getProjects();
    
    public ProjectAuthority() {
        
    }
    
    @Override
    public Choices getMatches(String field, String query, 
            Collection collection, int start, int limit, String locale) {
        // max caps the page end at the list size and dif is the page length; for example, 25
        // projects with start 20 and limit 10 give max 25 and dif 5.
        int max = Math.min(values.size(), start+limit);
        int dif = max-start;
        
        // empty query? return everything
        if (query.equals("")) {
            Choice v[] = new Choice[dif];
            for(int i=0; i<dif; ++i)
            {
                // The key is the project number, as in the query branch and in getLabel.
                v[i] = new Choice(values.get(start+i).getProjectNummer(), values.get(start+i).toString(), values.get(start+i).toString());
            }
            // The last argument tells the caller more entries exist beyond this page; with 25
            // projects, start 0 and limit 10 it is true.
            return new Choices(v, start, values.size(), Choices.CF_AMBIGUOUS, start+limit < values.size());
        }
        
        // query now exists, get matches
        List<Choice> all = getMatchedList(query);
        
        // Matches are paged like the full list; for example, 3 matches with start 0 and limit 10
        // give max 3, and all three are returned.
        max = Math.min(all.size(), start+limit);
        if(max>start)
        {
            Choice v[] = new Choice[max-start];
            all.subList(start, max).toArray(v);
            
            return new Choices(v, start, all.size(), Choices.CF_AMBIGUOUS, start+limit < all.size());
        }
        else
        {
            // Reached when start lies at or past the number of matches; for example, 3 matches
            // with start 5 and limit 10 give max 3, so the first 3 are returned from position 0
            // with no more-flag.
            Choice v[] = new Choice[max];
            all.subList(0, max).toArray(v);

            return new Choices(v, 0, all.size(), Choices.CF_AMBIGUOUS, false );
        }
    }

    @Override
    public Choices getBestMatch(String field, String text, 
            Collection collection, String locale) {
        // Returns at most the first two matches, while the total in the result still counts every
        // match.
        return getMatches(field, text, collection, 0, 2, locale);
    }

    @Override
    public String getLabel(String field, String key, String locale)
    {
        String name=null;
        for(int i=0; i < values.size(); ++i)
        {
            Project prj=values.get(i);
            // The key comparison ignores case; the first project with that number wins, and null
            // is returned when none has it.
            if(key.equalsIgnoreCase(prj.getProjectNummer()))
            {
                name = prj.toString();
                break;
            }
        }
        return name;
    }
    
    private List<Choice> getMatchedList(String query) {
    	List<Choice> resultValues = new ArrayList<Choice>();    
        for(int i=0; i<values.size(); ++i)
        {
            Project prj=values.get(i);
            String key = prj.getProjectNummer();
            String value=prj.toString();
            // Matches in both directions, ignoring case: the label contains the query, or the
            // query contains the whole label, so typing a full label plus extra text still finds
            // it.
            if (value.toLowerCase().contains(query.toLowerCase()) || query.toLowerCase().contains(value.toLowerCase()) ) 
            {
            	resultValues.add(new Choice(key, value, value)); 
            }
        }
        
        return resultValues;
    }
    
    private static List<Project> getProjects()
	{
		List<Project> resultList = new ArrayList<Project>();

		String prjKey = "project.json";
		InputStream projectInput = null;

		CachingService cachingService = DSpaceServicesFactory.getInstance().getCachingService();
		// The cache is looked up under the key "project.json" before the configured source is
		// opened.
		Cache cache = cachingService.getCache("externalFileList", new CacheConfig(CacheConfig.CacheScope.INSTANCE));
		try
		{
			projectInput = (InputStream) cache.get(prjKey);
			if (projectInput == null)
			{
				String jsonURL = DSpaceServicesFactory.getInstance().getConfigurationService().getProperty("project.json.url");
				// Any value containing "http" anywhere is opened as a URL; every other value is
				// read as a local file path.
				if(jsonURL.contains("http"))
				{
					projectInput = new URL(jsonURL).openStream();
				}
				else
				{
					projectInput = new FileInputStream(new File(jsonURL));
				}
				cache.put(prjKey, projectInput);
			}
			
			// parse
			ObjectMapper mapper = new ObjectMapper();

			JsonParser jsonParser = mapper.getFactory().createParser(projectInput);
			
			JsonToken current = jsonParser.nextToken();
			// A non-array root is logged, and the list stays empty.
			if (current != JsonToken.START_ARRAY) {
			    log.error("Resource has error: root should be an array.");
			    return resultList;
			}

			// Each array element is read as a tree; a missing field gives an empty string through
			// path().asText() rather than an exception.
			while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
			    JsonNode node = mapper.readTree(jsonParser); 

			    // initialize the Project class
			    Project prj = new Project(node.path("Projektnummer").asText(),
			    		node.path("Geldgeber").asText(),
			    		node.path("Förderkennzeichen").asText(),
			    		node.path("Bezeichnung").asText());

			    resultList.add(prj);
			}
    	}
    	catch(IOException e)
    	{
    		log.error(e.getMessage());
    	}
		finally
		{
			// Runs on every exit path, including the early return for a non-array root.
			IOUtils.closeQuietly(projectInput);
		}
		
		// Ties on funder id are broken by funder name, then by project name.
		Comparator<Project> comparator = Comparator.comparing(Project::getFunderId)
				.thenComparing(Project::getFunderName)
				.thenComparing(Project::getProjectName);

		Collections.sort(resultList, comparator);

		return resultList;
	}
}
