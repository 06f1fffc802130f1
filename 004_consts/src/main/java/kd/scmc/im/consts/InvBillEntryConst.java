package kd.scmc.im.consts;

/**
 * Entry-level keys shared by the inventory bills; the bill kinds add their own keys in
 * subclasses.
 */
public class InvBillEntryConst {
}
