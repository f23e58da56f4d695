/*
 * Names the whitelist table, its columns and the SQL type clause for each column, along with how
 * long a whitelist entry stays valid. Each *_OPT string pairs with the column constant of the same
 * prefix when the table is defined.
 */
package com.lantavia.websecurity;

final class DefinesTableSQL {

    public static final class SqlWebSecurityTable {

        // 30 minutes
        static final long WHITE_LIST_TIME = 1800000L;

        static final String TABLE_NAME = "WHITELIST_SDK";

        static final String ID = "_id";
        static final String URL = "URL";
        static final String DOMAIN = "DOMAIN";
        static final String CATEGORIES = "CATEGORIES";
        static final String TIMESTAMP = "TIMESTAMP";

        // Options
        static final String ID_OPT = "integer primary key autoincrement";
        static final String URL_OPT = "text";
        static final String DOMAIN_OPT = "text";
        static final String CATEGORIES_OPT = "text";
        /**
         * TIMESTAMP stores epoch milliseconds, which is the value inserts pass from
         * DateTimeUtils.currentTimeMillis().
         */
        static final String TIMESTAMP_OPT = "long";
    }
}
