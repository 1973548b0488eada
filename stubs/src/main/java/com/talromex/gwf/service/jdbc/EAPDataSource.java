package com.talromex.gwf.service.jdbc;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Stand-in for the runtime's named data source: an H2 database whose JDBC address is the setting
 * gwf.jdbc.NAME.url. By default it is the file ./data/NAME, open to other processes as well, and
 * NAME.sql from the classpath is run when it is opened.
 */
public class EAPDataSource extends DriverManagerDataSource {

    public EAPDataSource(String name) {
        super(System.getProperty("gwf.jdbc." + name + ".url", "jdbc:h2:./data/" + name
                + ";AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:" + name + ".sql'"), "sa", "");
    }
}
