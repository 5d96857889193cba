/*
 * Builds a three-level DSpace community tree from the organisational units that
 * JsonReader.jsonParse returns as [short code, name] pairs, where the code length (3, 5 or 7) sets
 * the level. Each 3-character unit becomes a top community, and 5-character units whose code
 * starts with its code become its subcommunities. 7-character units go under their matching
 * second-level community, or directly under the top community when it has none. updateMetadata
 * finds existing communities by the code stored in dc.description.abstract, so a rerun updates
 * titles instead of creating copies. Authorization is off for the whole run, and all changes are
 * committed by context.complete().
 */
package de.daltato.ulb.tudata.dataimport.structure;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import org.dspace.authorize.AuthorizeException;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.content.MetadataSchema;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CommunityService;
import org.dspace.core.Context;

public class CommunityImporter {

    protected static CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();
    
    public static void main(String[] args) throws SQLException, AuthorizeException 
    {        
        String inputPath = ParameterUtils.getParameterInFromArgs(args);
        
        
        ArrayList<String[]> unities = JsonReader.jsonParse(inputPath);//returns String[Objektkürzel, Objektbezeichnung]
        
        // Codes of any other length are ignored.
        ArrayList<String[]> topUnities = getLevelUnities(unities, 3);
        ArrayList<String[]> secondLevelUnities = getLevelUnities(unities, 5);
        ArrayList<String[]> leafUnities = getLevelUnities(unities, 7);
                
        Context context = new Context();
        context.turnOffAuthorisationSystem();
        
        for(String[] topUnity : topUnities)
        {
        	Community topCommunity = updateMetadata(context, null, topUnity);
        	
        	// sub-unity
			boolean findSecondLevel = false;
        	
        	// Parenthood is a plain prefix test; for example, "T12" claims "T1234" and any other
        	// 5-character code starting with "T12".
        	for(String[] child : secondLevelUnities)
        		if (child[0].startsWith(topUnity[0]))
        		{
        			Community childCommunity = updateMetadata(context, topCommunity, child);
        			findSecondLevel = true;
        			
        			lookupInList(context, childCommunity, leafUnities, child);
        		}
        	
        	// leaf-unity directly beneath the top Community
        	if(!findSecondLevel)
        		lookupInList(context, topCommunity, leafUnities, topUnity);
        }
        
        context.complete();
        context.restoreAuthSystemState();
        
        System.out.println("Groups import done");
        System.exit(0);
    }
    
    /**
     * Attaches every entry whose code starts with the parent's code; the list is scanned in full
     * for each parent.
     */
    private static void lookupInList(Context context, Community parent, ArrayList<String[]> lookupList, String[] parentValue) throws MissingResourceException, SQLException, AuthorizeException
    {
        for(String[] grandchild : lookupList)
        {
        	if (grandchild[0].startsWith(parentValue[0]))
        		updateMetadata(context, parent, grandchild);
        }
    }
    
    /**
     * With a null parent it searches all communities, otherwise only the parent's direct
     * subcommunities; it returns the first whose first dc.description.abstract value equals the
     * description exactly, or null.
     */
    protected static Community findCommunityByShortDescription(Context context, Community parent, String description) throws SQLException
    {
    	List<Community> communities = null;
    	
    	if(parent == null)
    		communities = communityService.findAll(context);
    	else
    		communities = parent.getSubcommunities();
    	
    	if(communities != null)
    		for(Community community : communities)
			{
				String shortDescription = communityService.getMetadataFirstValue(community, MetadataSchema.DC_SCHEMA, "description", "abstract", Item.ANY);
				
				if(shortDescription != null && shortDescription.equals(description))
				{
					return community;
					
				}
			}
    	
    	return null;
    }
    
	/**
	 * The lookup passes a null parent, so it searches every community, not just the parent's
	 * children. A new community is created under parentCommunity (top-level when null) and stamped
	 * with its code; an existing one is added to the given parent. In both cases the title is
	 * overwritten with value[1] and saved.
	 */
	private static Community updateMetadata(Context context, Community parentCommunity, String[] value) throws MissingResourceException, SQLException, AuthorizeException
	{
		Community community = findCommunityByShortDescription(context, null, value[0]);

		if (community == null)
		{
			community = communityService.create(parentCommunity, context);
			communityService.setMetadataSingleValue(context, community, MetadataSchema.DC_SCHEMA, "description", "abstract", null, value[0]);			
		}
		else if(parentCommunity != null)
		{
			communityService.addSubcommunity(context, parentCommunity, community);
		}
		
		communityService.setMetadataSingleValue(context, community, MetadataSchema.DC_SCHEMA, "title", null, null, value[1]);
		communityService.update(context, community);
		
		return community;
	}
    
    /**
     * Keeps only entries whose code has exactly levelLength characters, in input order.
     */
    protected static ArrayList<String[]> getLevelUnities(ArrayList<String[]> unities, int levelLength)
    {
    	ArrayList<String[]> top = new ArrayList<String[]>();

    	for(String[] obj : unities)
    	{
    		if(obj[0].length() == levelLength)
    			top.add(obj);
    	}
    	
    	return top;   	
    }
}
