// Replacement for an unavailable library type: access to the document store behind a component.
package com.e1c.g5rt.datalayer.eapi;

import com._1c.dmf.nosql.INoSqlStore;

/**
 * Access to the document store behind a component.
 */
public interface INoSqlStoreInfo {

    INoSqlStore getStore();
}
