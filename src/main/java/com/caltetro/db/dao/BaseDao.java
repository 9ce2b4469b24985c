/*
 * Generic SQLite access for one table: a BaseTable supplies the table name, key column, projection
 * and empty entities, and subclasses copy fields between entities and ContentValues or a Cursor
 * through fillValues and fillFromCursor. Update and delete match rows on the table's key column,
 * using the value from getRowKey. Reads build a Query, which renders an Attribute into a WHERE
 * clause and a SortOrder into ORDER BY, runs it on the shared database and maps each row with a
 * RowMapper, with EntityMapper producing table entities. Write operations return -1 when no
 * database was given.
 */
package com.caltetro.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltetro.db.exception.DataNotFoundException;
import com.caltetro.db.exception.MultipleDataException;
import com.caltetro.db.table.BaseTable;
import com.caltetro.xml.attribute.Attribute;
import com.caltetro.xml.attribute.NamedAttribute;
import com.caltetro.xml.order.SortOrder;
import com.caltetro.localdata.type.AbstructLocalDataType;

import java.util.ArrayList;

public abstract class BaseDao <Type extends AbstructLocalDataType> {

    protected BaseTable<Type> table;
    /**
     * May be null, and each low-level helper checks for that before use.
     */
    private SQLiteDatabase database;

    public BaseDao(BaseTable<Type> table, SQLiteDatabase database) {
        this.table = table;
        this.database = database;
    }

    /**
     * 插入数据
     */
    protected final long insertValues(ContentValues values) {
        if (database == null)
            return -1L;
        // Passing _ID as the null-column hack lets an empty ContentValues still insert a row; the
        // result is the new row id, or -1 if SQLite fails.
        return database.insert(table.getTableName(), table._ID, values);
    }

    protected final long updateRows(SQLiteDatabase database,
                                    ContentValues values, String whereClause, String[] whereArgs) {
        if (database == null)
            return -1L;
        return database.update(table.getTableName(), values, whereClause,
                whereArgs);
    }

    protected final long deleteRows(SQLiteDatabase database,
                                    String whereClause, String[] whereArgs) {
        if (database == null)
            return -1L;
        return database.delete(table.getTableName(), whereClause, whereArgs);
    }

    protected abstract void fillFromCursor(Cursor cursor, Type record);

    protected abstract void fillValues(Type entity, ContentValues values);

    public long insert(Type record) {
        if (record == null)
            return -1L;
        ContentValues values = new ContentValues(table.getVersion());
        fillValues(record, values);
        return insertValues(values);
    }

    public long deleteWhere(Attribute whereAttribute) {
        // A null attribute gives a null WHERE clause, which deletes every row in the table.
        String whereClause = whereAttribute == null ? null : whereAttribute
                .render();
        String[] whereArgs = whereAttribute == null ? null : whereAttribute
                .getParts();
        return deleteRows(database, whereClause, whereArgs);
    }

    /**
     * 删除
     */
    public long delete(Type record) {
        // Matches on the key column, so every row sharing the record's key is removed, not just
        // one.
        return deleteWhere(new NamedAttribute(table.getKeyColumn(),table.getRowKey(record)));
    }

    /**
     * 查询数据库
     */
    protected final Cursor queryRows(SQLiteDatabase database,
                                     String[] columns, String selection, String[] selectionArgs,
                                     String orderBy) {
        if (database == null)
            return null;
        return database.query(table.getTableName(), columns, selection,
                selectionArgs, null, null, orderBy);
    }

    public ArrayList<Type> queryList(Attribute whereAttribute,
                                          SortOrder sortOrder) {
        return new Query<Type>(whereAttribute, sortOrder,
                new EntityMapper()).fetchList();
    }

    public Query<Type> query(Attribute whereAttribute, SortOrder sortOrder) {
        return new Query<Type>(whereAttribute, sortOrder,
                new EntityMapper());
    }

    public <TargetType> Query<TargetType> query(
            Attribute whereAttribute, SortOrder sortOrder,
            RowMapper<TargetType> rowMapper) {
        return new Query<TargetType>(whereAttribute, sortOrder,
                rowMapper);
    }

    /**
     * Fetches all matching rows unsorted, then demands exactly one: zero rows throw
     * DataNotFoundException, and two or more throw MultipleDataException.
     */
    public Type findOne(Attribute attributes) throws DataNotFoundException,MultipleDataException {
        ArrayList<Type>list=new Query<Type>(attributes, null,
                new EntityMapper()).fetchList();
        if(list.isEmpty())
            throw new DataNotFoundException();
        if(list.size()>1)
            throw new MultipleDataException();
        return list.get(0);
    }

    public Type findByKey(String key) throws DataNotFoundException, MultipleDataException {
        return findOne(new NamedAttribute(table.getKeyColumn(), key));
    }

    public ArrayList<Type> findAll(SortOrder sortOrder){
        return queryList(null,sortOrder);
    }
    /**
     * update
     */
    public long update(Type record) {
        if (record == null)
            return -1L;

        ContentValues values = new ContentValues(table.getVersion());
        fillValues(record, values);
        // The WHERE clause comes from the key, so every row with that key receives the same
        // values; the result is the number of rows changed.
        Attribute whereAttribute = new NamedAttribute(table.getKeyColumn() ,table.getRowKey(record) );

        String whereClause = whereAttribute.render();
        String[] whereArgs = whereAttribute.getParts();
        return updateRows(database, values, whereClause, whereArgs);
    }

    /**
     * Holds a where clause, a sort order and a row mapper; nothing runs until fetchList or count
     * is called, so one Query can be run more than once.
     */
    public class Query<ResultType> {

        Attribute selection;
        SortOrder sortOrder;
        RowMapper<ResultType> mapper;

        public Query(Attribute attribute, SortOrder sortOrder,
                     RowMapper<ResultType> mapper) {
            this.selection = attribute;
            this.sortOrder = sortOrder;
            this.mapper = mapper;
        }

        protected String getSelection() {
            return selection == null ? null : selection.render();
        }

        protected String getOrderBy() {
            return sortOrder == null ? null : sortOrder.getOrderBy();
        }

        public ArrayList<ResultType> fetchList() {
            // Selects the table's getColumns projection and passes the rendered selection with no
            // separate arguments.
            Cursor cursor = queryRows(database, table.getColumns(),
                    getSelection(), null, getOrderBy());
            ArrayList<ResultType> entities = new ArrayList<ResultType>();
            // moveToFirst puts the cursor on the first row and the loop walks count rows, so an
            // empty result gives an empty list; with a null mapper rows are skipped and the list
            // stays empty.
            cursor.moveToFirst();
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                if (mapper != null)
                    entities.add(mapper.mapRow(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return entities;

        }

        public int count() {
            Cursor cursor = queryRows(database, table.getColumns(),
                    getSelection(), null, null);
            // Counts by loading the same projection as fetchList and reading the size of the
            // cursor.
            int count = cursor.getCount();
            cursor.close();
            return count;
        }

    }

    /**
     * Makes a fresh entity through table.newEntity for each row, and the subclass's fillFromCursor
     * copies the current cursor row into it.
     */
    public class EntityMapper implements RowMapper<Type> {
        public Type readEntity(Cursor cursor){
            Type row=table.newEntity();
            fillFromCursor(cursor,row);
            return row;
        }
        @Override
        public Type mapRow(Cursor cursor) {
            return readEntity(cursor);
        }
    }
    public interface RowMapper<ResultType> {
        ResultType mapRow(Cursor cursor);
    }

}
