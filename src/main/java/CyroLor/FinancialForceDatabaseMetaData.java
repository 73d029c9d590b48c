/*
 * Answers JDBC metadata calls for a connection, mostly with constants: no transactions,
 * forward-only read-only cursors, and 0 for every maximum. Catalog calls build in-memory result
 * sets. Table, column, index and relationship data come from running the Sys_Tables,
 * Sys_TableColumns, Sys_Indexes and TableRelationships scripts through ScriptEngine with GET, and
 * procedure data comes from each procedure's script info. The like and matches helpers filter
 * names, and result wraps the rows and column types into a FinancialForceResultSet with no
 * statement. Nothing is cached, so every call runs its scripts again.
 */
package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.JDBCType;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * What a connection reports about the driver and the SQL it takes. There are no transactions,
 * and results are read forward only.
 */
public class FinancialForceDatabaseMetaData implements DatabaseMetaData {
    /**
     * Kept for getConnection and getURL. settings is taken from it once, at construction, and
     * every setting lookup below goes through that object.
     */
    private final FinancialForceConnection connection;
    private final ConnectionSettings settings;

    public FinancialForceDatabaseMetaData(FinancialForceConnection connection) {
        this.connection = connection;
        this.settings = connection.getSettings();
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAttributes is not supported by this driver.");
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBestRowIdentifier is not supported by this driver.");
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    /**
     * Exactly one row, the default catalog from the settings; getSchemas and the procedure calls
     * below only answer for that catalog.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        return result(new String[] {"TABLE_CAT"}, new int[] {Types.VARCHAR},
                Collections.singletonList(new Object[] {settings.getDefaultCatalog()}));
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException("getClientInfoProperties is not supported by this driver.");
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnPrivileges is not supported by this driver.");
    }

    /**
     * Gives one row for each column of each table that tables() picks, in the order
     * Sys_TableColumns returns them. Size example: a Length of 80 gives 80. A Length that is
     * absent or 0 falls back to Precision, and with neither the fallback is 255 for VARCHAR and 0
     * for any other type.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap table : tables(catalog, schemaPattern, tableNamePattern)) {
            // Counts every column, including those the column pattern skips, so ORDINAL_POSITION
            // is the place in the whole table. With columns Id, Name and Phone and the pattern
            // Ph%, Phone is reported at position 3.
            int position = 0;
            for (RecordMap column : columns(table)) {
                position++;
                if (!like(columnNamePattern, column.get("ColumnName"))) {
                    continue;
                }
                // SystemDataType is mapped by typeOfSalesforce. JDBCType.valueOf then needs a
                // valid java.sql.Types code, or it throws IllegalArgumentException.
                int type = ResultColumn.typeOfSalesforce(column.get("SystemDataType"));
                // The default true passed to toBoolean makes a column with no IsNullable value
                // count as nullable.
                boolean nullable = SettingsUtil.toBoolean(column.get("IsNullable"), true);
                int size = SettingsUtil.toInt(column.get("Length"), 0) > 0 ? SettingsUtil.toInt(column.get("Length"), 0)
                        : SettingsUtil.toInt(column.get("Precision"), type == Types.VARCHAR ? 255 : 0);
                // The 24 values line up with the 24 names and types below. DECIMAL_DIGITS comes
                // from Scale with 0 as the fallback, and NUM_PREC_RADIX is 10 for every column.
                // CHAR_OCTET_LENGTH is the size only for VARCHAR. IS_AUTOINCREMENT is always NO,
                // while IS_GENERATEDCOLUMN follows IsDBGenerated.
                rows.add(new Object[] {table.get("CatalogName"), table.get("SchemaName"), table.get("TableName"),
                        column.get("ColumnName"), type, JDBCType.valueOf(type).getName(), size, null,
                        SettingsUtil.toInt(column.get("Scale"), 0), 10,
                        nullable ? columnNullable : columnNoNulls, column.get("Description"), null, null, null,
                        type == Types.VARCHAR ? size : null, position, nullable ? "YES" : "NO", null, null, null, null,
                        "NO", SettingsUtil.toBoolean(column.get("IsDBGenerated"), false) ? "YES" : "NO"});
            }
        }
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
                "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT",
                "IS_GENERATEDCOLUMN"}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR}, rows);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Starts from the parent's relationships; the parent schema and table go through tables()
        // and are treated as patterns. It keeps the rows whose child side, at indexes 4, 5 and 6,
        // equals the foreign arguments ignoring case. Those are compared exactly, not as patterns,
        // and a null argument keeps every row.
        for (Object[] row : exportedKeys(parentCatalog, parentSchema, parentTable)) {
            if (matches(foreignCatalog, (String) row[4]) && matches(foreignSchema, (String) row[5]) && matches(foreignTable, (String) row[6])) {
                rows.add(row);
            }
        }
        return keys(rows);
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // The apiversion setting is parsed as a decimal and truncated, so 45.0 gives 45. The minor
        // version is reported as 0 whatever the fraction.
        return (int) Double.parseDouble(settings.get("apiversion"));
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return 0;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "FinancialForce";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return settings.get("apiversion");
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_NONE;
    }

    /**
     * The fixed major and minor numbers correspond to the text 26.0 returned by getDriverVersion;
     * change them together.
     */
    @Override
    public int getDriverMajorVersion() {
        return 26;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public String getDriverName() throws SQLException {
        return "FinancialForce JDBC Driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return "26.0";
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // The rows come back sorted by child table, as exportedKeys orders them.
        return keys(exportedKeys(catalog, schema, table));
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctionColumns is not supported by this driver.");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctions is not supported by this driver.");
    }

    /**
     * An empty or unset identifierquotestring falls back to the double quote.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        String quote = settings.get("identifierquotestring");
        return SettingsUtil.isEmpty(quote) ? "\"" : quote;
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Each table's columns are scanned. The table is the child, and each object named in
        // ReferenceTo is a parent, so a column that refers to two objects yields two rows with the
        // same FKCOLUMN_NAME.
        for (RecordMap t : tables(catalog, schema, table)) {
            for (RecordMap column : columns(t)) {
                // A reference to several objects is a key to each of them.
                for (int i = 0; i < column.count("ReferenceTo"); i++) {
                    rows.add(key(t, column.get("ReferenceTo", i), t.get("TableName"), column.get("ColumnName"),
                            column.get("RelationshipName"), column.get("CascadeDelete")));
                }
            }
        }
        // Sorted by PKTABLE_NAME. List.sort is stable, so rows with the same parent keep the
        // table-then-column order in which they were found.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[2]));
        return keys(rows);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap t : tables(catalog, schema, table)) {
            RecordMap inputs = new RecordMap();
            inputs.put("TableName", t.get("TableName"));
            // Sys_Indexes runs once for each matching table, keyed only by table name. Each of its
            // rows becomes one result row at ORDINAL_POSITION 1 with TYPE tableIndexOther. The
            // approximate flag is ignored.
            for (RecordMap index : run("Sys_Indexes", inputs)) {
                boolean isUnique = SettingsUtil.toBoolean(index.get("IsUnique"), false);
                // When unique is false, every index passes; when unique is true, a non-unique
                // index is skipped. NON_UNIQUE is the negation of IsUnique, so a unique index
                // reports false, and a missing IsUnique counts as non-unique.
                if (isUnique || !unique) {
                    rows.add(new Object[] {t.get("CatalogName"), t.get("SchemaName"), t.get("TableName"), !isUnique, null,
                            index.get("IndexName"), tableIndexOther, 1, index.get("ColumnName"), index.get("SortOrder"),
                            null, null, null});
                }
            }
        }
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER",
                "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES",
                "FILTER_CONDITION"}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN, Types.VARCHAR,
                Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT,
                Types.VARCHAR}, rows);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    /**
     * All the JDBC maximums return 0, which JDBC reads as no known limit.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    /**
     * The numeric, string, system and time-date function lists are all empty, so no scalar
     * function names are advertised.
     */
    @Override
    public String getNumericFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap t : tables(catalog, schema, table)) {
            for (RecordMap column : columns(t)) {
                // A column counts as a key when IsKey is true, and a missing value means it is not
                // a key. Every key column gets KEY_SEQ 1 and the same PK_NAME, PrimaryKey, so a
                // table with two IsKey columns reports two rows each with sequence 1 rather than
                // one compound key.
                if (SettingsUtil.toBoolean(column.get("IsKey"), false)) {
                    rows.add(new Object[] {t.get("CatalogName"), t.get("SchemaName"), t.get("TableName"),
                            column.get("ColumnName"), 1, "PrimaryKey"});
                }
            }
        }
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"},
                new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR}, rows);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Only names returned by procedures() are used, so hidden and internal procedures never
        // get column rows. procedure(name) then loads the script info again for each name.
        for (String name : procedures(catalog, schemaPattern, procedureNamePattern)) {
            ScriptInfo info = procedure(name);
            int position = 0;
            // Inputs come first, then outputs, and the position count runs across both lists. With
            // inputs A and B and output C, C has ORDINAL_POSITION 3. The column pattern skips rows
            // but not their numbers.
            for (List<RecordMap> parameters : Arrays.asList(info.getInputs(), info.getOutputs())) {
                // The direction is found by identity with the list that getInputs returned, so
                // this depends on getInputs handing back the same list object on both calls.
                boolean input = parameters == info.getInputs();
                for (RecordMap parameter : parameters) {
                    String column = parameter.get("name");
                    position++;
                    if (!like(columnNamePattern, column)) {
                        continue;
                    }
                    // The xs:type attribute is mapped by typeOfXsd. required defaults to false, so
                    // an unmarked parameter is reported as nullable.
                    int type = ResultColumn.typeOfXsd(parameter.get("xs:type"));
                    boolean required = SettingsUtil.toBoolean(parameter.get("required"), false);
                    // desc is used when it is present; description is used only when desc is
                    // absent.
                    String remarks = parameter.count("desc") > 0 ? parameter.get("desc") : parameter.get("description");
                    // Inputs report procedureColumnIn and outputs procedureColumnResult, matching
                    // how the callable statement reads outputs from result columns. Catalog and
                    // schema are always the connection defaults, and SPECIFIC_NAME repeats the
                    // procedure name.
                    rows.add(new Object[] {settings.getDefaultCatalog(), settings.getDefaultSchema(), name, column,
                            input ? procedureColumnIn : procedureColumnResult, type, JDBCType.valueOf(type).getName(),
                            null, null, null, 10, required ? procedureNoNulls : procedureNullable, remarks,
                            parameter.get("default"), null, null, null, position, required ? "NO" : "YES", name});
                }
            }
        }
        return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE",
                "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                "SPECIFIC_NAME"}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT,
                Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT,
                Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR}, rows);
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String name : procedures(catalog, schemaPattern, procedureNamePattern)) {
            // Every procedure is reported as returning a result, with its script description as
            // REMARKS and its name as SPECIFIC_NAME.
            rows.add(new Object[] {settings.getDefaultCatalog(), settings.getDefaultSchema(), name, null, null, null,
                    procedure(name).getDescription(), procedureReturnsResult, name});
        }
        return result(new String[] {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2",
                "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"}, new int[] {Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR}, rows);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPseudoColumns is not supported by this driver.");
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // Holdability and cursor type agree with the support checks below: only
        // CLOSE_CURSORS_AT_COMMIT, TYPE_FORWARD_ONLY and CONCUR_READ_ONLY answer true.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return "";
    }

    @Override
    public int getSQLStateType() throws SQLException {
        return sqlStateSQL;
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // A null catalog and a null pattern match everything, so this gives the single
        // default-schema row.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        // At most one row is returned: the default schema, when the catalog equals the default
        // catalog ignoring case and the pattern matches the default schema name.
        if (matches(catalog, settings.getDefaultCatalog()) && like(schemaPattern, settings.getDefaultSchema())) {
            rows.add(new Object[] {settings.getDefaultSchema(), settings.getDefaultCatalog()});
        }
        return result(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, new int[] {Types.VARCHAR, Types.VARCHAR}, rows);
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // The backslash agrees with like(), which takes the character after a backslash literally.
        return "\\";
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTables is not supported by this driver.");
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTypes is not supported by this driver.");
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTablePrivileges is not supported by this driver.");
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // These are the values getTables compares TableType with when a types filter is given;
        // exportedKeys also tests TableType for VIEW.
        return result(new String[] {"TABLE_TYPE"}, new int[] {Types.VARCHAR},
                Arrays.asList(new Object[] {"TABLE"}, new Object[] {"VIEW"}));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap table : tables(catalog, schemaPattern, tableNamePattern)) {
            // A null types array keeps every table. Otherwise TableType must equal one entry
            // exactly, case included, so TABLE matches but table does not.
            if (types == null || Arrays.asList(types).contains(table.get("TableType"))) {
                rows.add(new Object[] {table.get("CatalogName"), table.get("SchemaName"), table.get("TableName"),
                        table.get("TableType"), table.get("Description"), null, null, null, null, null});
            }
        }
        // Ordered by TABLE_TYPE and then by TABLE_NAME. text(10) types all ten columns as VARCHAR.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[3]).thenComparing(row -> (String) row[2]));
        return result(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
                "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"}, text(10), rows);
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // The types that getColumns gives the Salesforce types, by their JDBC codes.
        TreeMap<Integer, Object[]> rows = new TreeMap<Integer, Object[]>();
        // Walks DataType.values() in declaration order. putIfAbsent keeps the first DataType for
        // each JDBC code, so if two share VARCHAR the earlier one sets quoting and searchability.
        // The TreeMap yields rows in ascending code order, and Types.OTHER is left out entirely.
        for (DataType type : DataType.values()) {
            DataCategory category = type.getCategory();
            // Text, date and datetime literals are wrapped in a single quote on both sides; other
            // categories get no prefix or suffix.
            String quote = category == DataCategory.TEXT || category == DataCategory.DATE || category == DataCategory.DATETIME ? "'" : null;
            // Text is fully searchable, OTHER is not searchable, and every other category is
            // searchable only with basic predicates, which excludes LIKE.
            int searchable = category == DataCategory.TEXT ? typeSearchable : category == DataCategory.OTHER ? typePredNone : typePredBasic;
            if (type.jdbcType != Types.OTHER) {
                // NUM_PREC_RADIX is 10 only for numbers, and the precision and scale bounds are
                // left null.
                rows.putIfAbsent(type.jdbcType, new Object[] {JDBCType.valueOf(type.jdbcType).getName(), type.jdbcType, null,
                        quote, quote, null, typeNullable, false, searchable, false, false, false, null, null, null, null,
                        null, category == DataCategory.NUMBER ? 10 : null});
            }
        }
        return result(new String[] {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
                "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
                "NUM_PREC_RADIX"}, new int[] {Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT, Types.BOOLEAN, Types.BOOLEAN, Types.BOOLEAN,
                Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.INTEGER, Types.INTEGER, Types.INTEGER},
                new ArrayList<Object[]>(rows.values()));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUDTs is not supported by this driver.");
    }

    @Override
    public String getURL() throws SQLException {
        // The URL comes from the connection, and getUserName reads the user setting.
        return connection.getUrl();
    }

    @Override
    public String getUserName() throws SQLException {
        return settings.get("user");
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException("getVersionColumns is not supported by this driver.");
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Follows the readonly setting, which is false when absent.
        return settings.getBoolean("readonly", false);
    }

    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException {
        // Answers true only for this class and its supertypes, which agrees with unwrap: unwrap
        // casts this object or throws.
        return type.isInstance(this);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        // nullsAreSortedLow is the only one of the four null-ordering flags that is true.
        return true;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        // Only mixed-case storage of unquoted identifiers is reported; all the storage flags for
        // quoted identifiers are false.
        return true;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        // Quoted identifiers are reported as case-sensitive, and unquoted ones are not.
        return true;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        // No outer joins of any kind are reported, full or limited.
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Only the forward-only, read-only pair is accepted; any other type or concurrency answers
        // false.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        // IN is the only subquery form reported as supported.
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Only TRANSACTION_NONE is accepted, the same level that getDefaultTransactionIsolation
        // reports.
        return level == Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    /**
     * Neither UNION nor UNION ALL is reported as supported.
     */
    @Override
    public boolean supportsUnion() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (type.isInstance(this)) {
            return type.cast(this);
        }
        // There is no wrapped object, so any other class fails with a plain SQLException.
        throw new SQLException("The metadata is not a " + type.getName() + ".");
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    /**
     * names and types are parallel arrays, and types must have at least names.length entries. Each
     * row is expected to hold one value per column in the same order. The first ResultColumn
     * argument and the result set's statement are both null.
     */
    private ResultSet result(String[] names, int[] types, List<Object[]> rows) {
        ResultColumn[] columns = new ResultColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new ResultColumn(null, names[i], types[i]);
        }
        return new FinancialForceResultSet(null, new ResultTable(columns, rows));
    }

    /**
     * Fills count slots with VARCHAR for result sets whose columns are all text; getTables uses
     * text(10).
     */
    private static int[] text(int count) {
        int[] types = new int[count];
        Arrays.fill(types, Types.VARCHAR);
        return types;
    }

    // A catalog or schema given must be the connection's; null matches all.
    private static boolean matches(String given, String value) {
        // Plain equality ignoring case, not a pattern, so a given % matches only a literal %. Null
        // is the only wildcard, and a non-null given never matches a null value.
        return given == null || given.equalsIgnoreCase(value);
    }

    // A JDBC pattern: % is any text and _ one character; null matches all.
    private static boolean like(String pattern, String value) {
        // A null pattern accepts everything, even a null value, while any non-null pattern rejects
        // a null value.
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash quotes the next character, so a\_b matches only a_b. A backslash at the
            // very end is kept as a literal backslash.
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                // Every other character is quoted, so regex metacharacters such as a dot or a
                // bracket in names match only themselves. Example: Acc% becomes the quoted letters
                // A, c and c followed by .*, which with CASE_INSENSITIVE matches both ACCOUNT and
                // account.
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // The whole value must fit the pattern, and DOTALL lets % span line breaks. The regex is
        // rebuilt and compiled on every call.
        return value != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    // The tables and views of Sys_Tables that the catalog and the patterns take.
    private List<RecordMap> tables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        List<RecordMap> tables = new ArrayList<RecordMap>();
        // Sys_Tables runs with no inputs on every call, so all filtering happens here after every
        // table is fetched. The catalog is compared exactly; the schema and table are compared as
        // patterns.
        for (RecordMap table : run("Sys_Tables", new RecordMap())) {
            if (matches(catalog, table.get("CatalogName")) && like(schemaPattern, table.get("SchemaName"))
                    && like(tablePattern, table.get("TableName"))) {
                tables.add(table);
            }
        }
        return tables;
    }

    // The columns of Sys_TableColumns, which gives a view's from its script.
    private List<RecordMap> columns(RecordMap table) throws SQLException {
        RecordMap inputs = new RecordMap();
        // Only the table name is passed to Sys_TableColumns, not its catalog or schema.
        inputs.put("TableName", table.get("TableName"));
        return run("Sys_TableColumns", inputs);
    }

    // The child relationships (TableRelationships) of the tables, in the order of the child tables;
    // a view has none.
    private List<Object[]> exportedKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (RecordMap t : tables(catalog, schema, table)) {
            // Views are skipped before TableRelationships is run, so no script call is made for
            // them.
            if (!"VIEW".equals(t.get("TableType"))) {
                RecordMap inputs = new RecordMap();
                inputs.put("TableName", t.get("TableName"));
                // The table is the parent; each relationship's ChildsObject is the child table and
                // its Field is the foreign key column.
                for (RecordMap relationship : run("TableRelationships", inputs)) {
                    rows.add(key(t, t.get("TableName"), relationship.get("ChildsObject"), relationship.get("Field"),
                            relationship.get("RelationshipName"), relationship.get("CascadeDelete")));
                }
            }
        }
        // Sorted by FKTABLE_NAME. The sort is stable, so relationships to the same child keep the
        // order that the tables and the script gave them.
        rows.sort(Comparator.comparing((Object[] row) -> (String) row[6]));
        return rows;
    }

    // A reference field of the child as a foreign key to the parent's Id, both in the table's
    // catalog and schema; a master-detail field's rows are deleted with the parent, a lookup is cleared.
    private static Object[] key(RecordMap table, String parent, String child, String column, String name, String cascadeDelete) {
        // getCrossReference relies on this layout: index 2 is the parent and indexes 4 to 7 are
        // the child's catalog, schema, table and column. KEY_SEQ is always 1 and UPDATE_RULE is
        // always importedKeyNoAction. A missing cascadeDelete counts as false.
        return new Object[] {table.get("CatalogName"), table.get("SchemaName"), parent, "Id", table.get("CatalogName"),
                table.get("SchemaName"), child, column, 1, importedKeyNoAction,
                SettingsUtil.toBoolean(cascadeDelete, false) ? importedKeyCascade : importedKeySetNull, name, "PrimaryKey",
                importedKeyNotDeferrable};
    }

    private ResultSet keys(List<Object[]> rows) {
        // The 14 names match the 14 values that key builds. getImportedKeys, getExportedKeys and
        // getCrossReference all use this layout.
        return result(new String[] {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT",
                "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME",
                "PK_NAME", "DEFERRABILITY"}, new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.SMALLINT,
                Types.VARCHAR, Types.VARCHAR, Types.SMALLINT}, rows);
    }

    // The stored procedures that are neither hidden nor internal.
    private List<String> procedures(String catalog, String schemaPattern, String namePattern) throws SQLException {
        List<String> names = new ArrayList<String>();
        try {
            // A catalog other than the default, or a schema pattern that does not match the
            // default schema, gives an empty list without listing any scripts.
            if (matches(catalog, settings.getDefaultCatalog()) && like(schemaPattern, settings.getDefaultSchema())) {
                for (String name : ScriptEngine.procedureNames()) {
                    // Info is loaded for every procedure name before the name pattern is checked,
                    // so even a narrow pattern reads every script's info, and a failure in any one
                    // of them fails the whole call.
                    ScriptInfo info = ScriptEngine.info(name + ".rsb");
                    if (like(namePattern, name) && !info.isHidden() && !info.isInternal()) {
                        names.add(name);
                    }
                }
            }
        } catch (SfException e) {
            // An SfException from the script engine is converted to a SQLException through
            // ConnectionUtil.
            throw ConnectionUtil.toSQLException(e);
        }
        return names;
    }

    private static ScriptInfo procedure(String name) throws SQLException {
        try {
            // Looks up script info by the procedure name with .rsb appended, the same way
            // procedures() does.
            return ScriptEngine.info(name + ".rsb");
        } catch (SfException e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }

    private List<RecordMap> run(String script, RecordMap inputs) throws SQLException {
        try {
            // Every script here runs with GET and the connection's settings. Any exception,
            // unchecked ones included, is converted to a SQLException.
            return ScriptEngine.run(script, "GET", inputs, settings);
        } catch (Exception e) {
            throw ConnectionUtil.toSQLException(e);
        }
    }
}
