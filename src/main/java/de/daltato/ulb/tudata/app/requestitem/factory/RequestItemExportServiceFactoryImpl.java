package de.daltato.ulb.tudata.app.requestitem.factory;

import de.daltato.ulb.tudata.app.requestitem.service.RequestItemExportService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Factory implementation to get services for the Request Item Export service,
 *
 */
public class RequestItemExportServiceFactoryImpl extends RequestItemExportServiceFactory {

	/**
	 * With required = true, context startup fails if no RequestItemExportService bean exists, so
	 * the getter does not return null once wired.
	 */
	@Autowired(required = true)
    private RequestItemExportService requestItemExportService;

	@Override
	public RequestItemExportService getRequestItemExportService() {
		return requestItemExportService;
	}

}
