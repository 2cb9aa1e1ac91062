/*
 * Lists the operations a Key or Step can stand for; both parcel a constant by its ordinal, so the
 * order of constants is part of the parcel format.
 */
package com.garmerio.calculator.model;

public enum Operation {
    PLUS,
    MINUS,
    TIMES,
    DIVISION,
    SQUARE_ROOT,
    X_ROOT,
    MOD,
    LOGARITHM,
    NATURAL_LOGARITHM,
    SIN,
    COS,
    TAN,
    ASIN,
    ACOS,
    ATAN,
    VALUE,
    CLEAR_ALL,
    DELETE,
    NA,
    EQUALS,
    SQUARE_POWER,
    X_POWER,
    EXPONENTIAL,
    CEIL,
    FLOOR,
    ABSOLUTE,
    FACTORIAL

}
