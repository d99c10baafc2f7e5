/*
 * Kinds of DbOrder. SqlExecutor batches consecutive inserts into one transaction, runs queries
 * with rawQuery, and runs update, reset and delete SQL singly, reporting each through onUpdate.
 */
package com.beldedor.analysis.order;

public enum OrderType {
    /**
     * 数据库插入
     */
    ALYDBOrderTypeInsertData,
    /**
     * 数据库查询
     */
    ALYDBOrderTypeQueryData,
    /**
     * 数据库修改
     */
    ALYDBOrderTypeUpdateData,
    /**
     * 数据库删除
     */
    ALYDBOrderTypeDeleteData,
    /**
     * 数据库空方法调用
     */
    ALYDBOrderTypeExeVoidCall,
    /**
     * 数据库重置数据sendState
     */
    ALYDBOrderTypeResetSendState
}
