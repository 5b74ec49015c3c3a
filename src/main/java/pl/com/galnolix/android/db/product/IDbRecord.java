/*
 * Records with an integer id that produce SQL insert and update text and named insert parameters.
 */
package pl.com.galnolix.android.db.product;

import java.util.ArrayList;

import pl.com.galnolix.sqldb.ISqlDbStatementNamedParam;

public interface IDbRecord {
	int getId(); void setId(int id);
	String toSQLInsert(boolean exportPkey);
	ArrayList<ISqlDbStatementNamedParam> toSQLInsertParams();
	String toSQLUpdate();
}
