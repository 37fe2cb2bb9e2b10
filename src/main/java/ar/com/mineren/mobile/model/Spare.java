package ar.com.mineren.mobile.model;

/**
 * Only its class loader is taken, in SpareRequest's parcel constructor; the spare itself is an
 * Article.
 */
public class Spare {
}
