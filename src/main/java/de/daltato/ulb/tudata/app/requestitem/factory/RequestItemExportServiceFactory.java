package de.daltato.ulb.tudata.app.requestitem.factory;

import de.daltato.ulb.tudata.app.requestitem.service.RequestItemExportService;

import org.dspace.services.factory.DSpaceServicesFactory;

/**
 * Abstract factory to get services for the Request Item Export,
 * use RequestItemExportServiceFactory.getInstance() to retrieve an implementation
 *
 */
public abstract class RequestItemExportServiceFactory {
	public abstract RequestItemExportService getRequestItemExportService();
	
	/**
	 * Looks the factory up by bean name, so this name must match the name the bean is registered
	 * under.
	 */
	public static RequestItemExportServiceFactory getInstance() {
		return DSpaceServicesFactory.getInstance().getServiceManager().getServiceByName("requestItemExportServiceFactory", RequestItemExportServiceFactory.class);
	}
}
