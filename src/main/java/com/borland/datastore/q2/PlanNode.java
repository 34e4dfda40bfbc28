package com.borland.datastore.q2;

/**
 * A step of an execution plan; statements run their queries directly, so none is built.
 */
class PlanNode {
}
