/*
 * Reads display values of communities: a text taken from the first dc.description.abstract value,
 * and a full path name built from the chain of parent communities.
 */
package de.daltato.ulb.tudata.content;

import java.util.List;

import org.dspace.content.Community;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.CommunityService;

/**
 * Some convenience Methods
 *
 */
public class Utils {
	private static CommunityService communityService = ContentServiceFactory.getInstance().getCommunityService();

	public static String getCommunityTGroup(Community community) {
		return communityService.getMetadataFirstValue(community, "dc", "description", "abstract", null);
	}

	public static String getCommunityStrukturName(Community community) {
		String name = community.getName();
		List<Community> parent = community.getParentCommunities();
		// Follows only the first parent at each step, so a top community "A" with child "B" gives
		// "A / B".
		if (parent != null && parent.size() > 0) {
			name = getCommunityStrukturName(parent.get(0)) +" / " + name;
		}
		return name;
	}
}
