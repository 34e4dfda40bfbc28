package com.borland.datastore.q2;

import com.borland.dx.dataset.Variant;

/**
 * The type of a column or value, as a Variant type code. Only numbers (and booleans) and date/time values
 * cannot be given to each other; a null or a string goes anywhere.
 */
class DataType {
  int variantType;
  int baseType;

  DataType(int variantType) {
    this.variantType = baseType = variantType;
  }

  String getTypeName() {
    return Variant.typeName(variantType);
  }

  boolean isAssignableTo(DataType type) {
    int a = kind(variantType), b = kind(type.variantType);
    return a == b || a == 0 || b == 0;
  }

  // 1 numbers and booleans, 2 dates and times, 0 the rest.
  private static int kind(int t) {
    return t >= Variant.DATE && t <= Variant.TIMESTAMP ? 2 : t > Variant.ASSIGNED_NULL && t <= Variant.BOOLEAN ? 1 : 0;
  }

  void adoptFrom(DataType type) {
    variantType = type.variantType;
    baseType = type.baseType;
  }
}
