/*
 * Lets a wrapping connection, statement or prepared statement expose what it wraps;
 * getRawConnection follows connection wrappers down to the first object that is not one.
 */
package com.wellebex.lightdb.unisql.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.function.Consumer;

/**
 * 包装了另一个连接的连接
 */
public interface DelegateConnection {

    Connection getDelegateConnection();

    interface DelegateStatement {
        Statement getDelegateStatement();
    }

    interface DelegatePreparedStatement {
        PreparedStatement getDelegatePreparedStatement();
    }

    /**
     * 逐层解开包装，得到原生驱动的连接；出错时交给 onError 并返回传入的连接
     */
    static Connection getRawConnection(Connection connection, Consumer<Exception> onError) {
        try {
            Connection raw = connection;
            // A wrapper returning null ends the loop and null is returned; an exception from any
            // level makes the method return the outermost connection instead.
            while (raw instanceof DelegateConnection) {
                raw = ((DelegateConnection) raw).getDelegateConnection();
            }
            return raw;
        } catch (Exception e) {
            onError.accept(e);
            return connection;
        }
    }
}
