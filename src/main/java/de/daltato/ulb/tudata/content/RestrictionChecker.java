/*
 * Decides whether repository objects are read-restricted, meaning no READ policy exists for the
 * Anonymous group. The Context-taking methods check a given object or an item's bitstreams. The
 * string-taking ones look the object up by UUID or handle in a Context of their own and complete
 * it.
 */
package de.daltato.ulb.tudata.content;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.UUID;

import org.dspace.authorize.ResourcePolicy;
import org.dspace.authorize.factory.AuthorizeServiceFactory;
import org.dspace.authorize.service.AuthorizeService;
import org.dspace.content.Bitstream;
import org.dspace.content.DSpaceObject;
import org.dspace.content.Item;
import org.dspace.content.factory.ContentServiceFactory;
import org.dspace.content.service.BitstreamService;
import org.dspace.content.service.DSpaceObjectService;
import org.dspace.core.Constants;
import org.dspace.core.Context;
import org.dspace.eperson.Group;
import org.dspace.eperson.factory.EPersonServiceFactory;
import org.dspace.eperson.service.GroupService;
import org.dspace.handle.factory.HandleServiceFactory;
import org.dspace.handle.service.HandleService;

public class RestrictionChecker {
	protected final static AuthorizeService authorizeService = AuthorizeServiceFactory.getInstance().getAuthorizeService();
	protected final static GroupService groupService = EPersonServiceFactory.getInstance().getGroupService();

	private final static HandleService handleService = HandleServiceFactory.getInstance().getHandleService();


	public static boolean hasMetadataReadRestrict (Context context, DSpaceObject dspaceObj) throws SQLException {
		
		Group anonymous=groupService.findByName(context, Group.ANONYMOUS);
		// Restriction is read from an absent policy: no Anonymous READ policy on the object means
		// true.
		ResourcePolicy rp = authorizeService.findByTypeGroupAction(context, dspaceObj, anonymous, Constants.READ);
		return (rp == null);
	}
	
	
	public static boolean hasReadRestrict (Context context, Item item) throws SQLException {
		// An item counts as restricted if its own metadata, or any single bitstream, lacks
		// anonymous read access.
		return (hasMetadataReadRestrict(context, item) || hasBitstreamReadRestrict(context, item));
	}

	public static boolean hasBitstreamReadRestrict (Context context, Item item) throws SQLException {
		Group anonymous=groupService.findByName(context, Group.ANONYMOUS);
		BitstreamService bitstreamService = ContentServiceFactory.getInstance().getBitstreamService();
		// Stops at the first bitstream without an Anonymous READ policy; an item with no
		// bitstreams yields false.
		Iterator<Bitstream> it=bitstreamService.getItemBitstreams(context, item);
		while (it.hasNext()) {
			ResourcePolicy rp = authorizeService.findByTypeGroupAction(context, it.next(), anonymous, Constants.READ);
			if (rp == null) return true;
		}
		return false;
	}

	/**
	 * type must be "ITEM", "COLLECTION" or "COMMUNITY", and id must be a UUID string. Opens and
	 * completes its own Context, aborted on an error; a database error yields false.
	 */
	public static boolean hasMetadataReadRestrict (String id, String type){
		boolean result = false;
		Object o = null;
		if (type.equals("ITEM")) {
			o = ContentServiceFactory.getInstance().getItemService();
		} else if (type.equals("COLLECTION")) {
			o = ContentServiceFactory.getInstance().getCollectionService();
		} else if (type.equals("COMMUNITY")) {
			o = ContentServiceFactory.getInstance().getCommunityService();
		}

		Context context = new Context();
		try {
			// The item, collection and community services all provide the DSpaceObjectService
			// lookup by UUID, so one cast covers all three types.
			DSpaceObject obj = ((DSpaceObjectService) o).find(context, UUID.fromString(id));
			result = hasMetadataReadRestrict(context, obj);
			context.complete();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// complete() leaves the Context invalid, so abort runs only when an exception was
			// thrown before it.
			if (context.isValid()) context.abort();
		}
		return result;
	}

	/**
	 * The handle must start with "/handle/"; its eight prefix characters are cut, so
	 * "/handle/123/45" resolves "123/45". Any other string returns false without a lookup. Only
	 * the resolved object's own policy is checked, not its bitstreams.
	 */
	public static boolean hasReadRestrict (String handle) {
		boolean result = false;
		Context context = new Context();
		try {
			if (handle.startsWith("/handle/")) {
				DSpaceObject obj = handleService.resolveToObject(context, handle.substring(8));
				result = hasMetadataReadRestrict(context, obj);
			}
			context.complete();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (context.isValid()) context.abort();
		}
		return result;
	}
}
