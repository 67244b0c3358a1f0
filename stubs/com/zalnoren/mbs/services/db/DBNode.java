/*
 * Stand-in for the maker's DB node handle (com.zalnoren.mbs.services.db.DBNode): walks the
 * children of a node of a DB tree; invalid once the node was deleted.
 */
package com.zalnoren.mbs.services.db;

public class DBNode {

  private final DB db;
  private final DB.Node node;

  DBNode(DB db, DB.Node node) {
    this.db = db;
    this.node = node;
  }

  public String getName() {
    return node.name;
  }

  /** @return the value, as DB.getValue returns it */
  public Object getValue() {
    return db.valueOf(node);
  }

  /** @return true while the node is still in its DB */
  public boolean isValid() {
    return db.isAttached(node);
  }

  /** @return the first child, or null */
  public DBNode firstChild() {
    DB.Node n = db.firstChildOf(node);
    return n == null ? null : new DBNode(db, n);
  }

  /** @return the next sibling, or null */
  public DBNode next() {
    DB.Node n = db.nextOf(node);
    return n == null ? null : new DBNode(db, n);
  }
}
