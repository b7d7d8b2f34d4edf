package net.dallevan.vmrp.ext;

/**
 * Names the manifest's activity-alias net.dallevan.vmrp.ext.XlVmrp (XL vmrp for .mrp files), whose enabled state the
 * settings switch reads and toggles by this class's name.
 */
public final class XlVmrp {
}
