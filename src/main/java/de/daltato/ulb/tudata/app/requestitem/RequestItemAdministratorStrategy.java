package de.daltato.ulb.tudata.app.requestitem;

import de.daltato.ulb.tudata.eperson.GroupUtils;

import java.sql.SQLException;
import java.util.HashSet;

import org.dspace.app.requestitem.RequestItemAuthor;
import org.dspace.app.requestitem.RequestItemSubmitterStrategy;
import org.dspace.content.Community;
import org.dspace.content.Item;
import org.dspace.core.Context;

/**
 * Request item strategy that returns the e-mail addresses of all
 * administrators of the owning collection and its communities.
 * A fallback for no administrators is the behavior of
 * {@link RequestItemSubmitterStrategy}.
 *
 */
public class RequestItemAdministratorStrategy extends RequestItemSubmitterStrategy {
    @Override
    public RequestItemAuthor getRequestItemAuthor(Context context, Item item)
            throws SQLException {
    	HashSet<String> adminEmails = new HashSet<String>();
    	// Collects addresses from nested groups of the owning collection's administrators; the set
    	// drops duplicate addresses.
    	adminEmails=GroupUtils.getEmailListRecursive(adminEmails, item.getOwningCollection().getAdministrators());
    	// Administrators of each community returned for the owning collection are merged into the
    	// same set.
    	for (Community one : item.getOwningCollection().getCommunities()) {
    		HashSet<String> commAdm = new HashSet<String>();
    		commAdm = GroupUtils.getEmailListRecursive(commAdm, one.getAdministrators());
    		adminEmails.addAll(commAdm);
    	}
    	String emails = GroupUtils.getEmailListString(adminEmails);
    	// With no administrator address at all, fall back to the submitter, as the parent strategy
    	// does.
    	if (emails.equals("")) {
    		return super.getRequestItemAuthor(context, item);
    	}
    	return new RequestItemAuthor("Administrator Team", emails);
    }
}
