/*
 * Builds a DBConnection view from a stored data source connection. It copies the options map entry
 * by entry into ConnectionOption objects and keeps only the driver's name, not the driver object.
 */
package com.pb.spectrum.platform.server.config.rest.common.datasource.database;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.rest.managers.datasource.DatasourceConfigurationJAXRSService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DBConnectionFactory {
	public DBConnection createConnection(DataSourceConnection dataSourceConnection) {
		List<DatasourceConfigurationJAXRSService.ConnectionOption> options = new ArrayList<>();
		// The list follows the map's iteration order, so option order is whatever the source map
		// yields.
		for (Map.Entry<String, String> entry : dataSourceConnection.getOptions().entrySet()) {
			options.add(new DatasourceConfigurationJAXRSService.ConnectionOption(entry.getKey(), entry.getValue()));
		}
		return new DBConnection(dataSourceConnection.getId(), dataSourceConnection.getName(), dataSourceConnection.getDataSourceDriver().getName(), options);
	}

}
