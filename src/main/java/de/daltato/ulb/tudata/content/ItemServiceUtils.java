/*
 * Gives the resolver URL of an item's DOI, or null when the item has no DOI, when the DOI still
 * awaits registration, or when the lookup fails.
 */
package de.daltato.ulb.tudata.content;

import java.sql.SQLException;

import org.dspace.content.Item;
import org.dspace.core.Context;
import org.dspace.identifier.DOI;
import org.dspace.identifier.DOIIdentifierProvider;
import org.dspace.identifier.factory.IdentifierServiceFactory;
import org.dspace.identifier.service.DOIService;

public class ItemServiceUtils
{


	public static String getDOIURL (Context context, Item item) {
		DOIService doiService = IdentifierServiceFactory.getInstance().getDOIService();
		String doiUrl = null;
		try {
			DOI itemDOI = doiService.findDOIByDSpaceObject(context, item);

			if (itemDOI != null) {
				// Only DOIs past these two pending statuses get a URL, so a DOI not yet registered
				// yields null; otherwise the DOI string is appended to the resolver prefix.
				if (!itemDOI.getStatus().equals(DOIIdentifierProvider.TO_BE_REGISTERED)
						&& !itemDOI.getStatus().equals(DOIIdentifierProvider.UPDATE_BEFORE_REGISTRATION)) {
					doiUrl = "https://doi.org/" + itemDOI.getDoi();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return doiUrl;
	}
}
