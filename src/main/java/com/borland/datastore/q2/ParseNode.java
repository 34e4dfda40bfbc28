package com.borland.datastore.q2;

/**
 * A node of a parse tree that a statement could be attached to; no statement of this engine takes one.
 */
class ParseNode {
}
