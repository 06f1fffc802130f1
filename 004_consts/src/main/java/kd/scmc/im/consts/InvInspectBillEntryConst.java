/*
 * Extends InvBillEntryConst with the entry keys of an inspection bill. These cover the
 * to-be-inspected warehouse and location, separate warehouse and location keys for qualified and
 * unqualified goods, and quantities for what is left to inspect, what has been inspected in total,
 * and what qualified or unqualified stock is still waiting to be put away. Almost every quantity
 * comes as a pair: a quantity in the entry unit and a base quantity.
 */
package kd.scmc.im.consts;

public class InvInspectBillEntryConst extends InvBillEntryConst {

	public static final String OUTWAREHOUSE = "outwarehouse";
	public static final String OUTLOCATION = "outlocation";
	public static final String QUALIFIEDWAREHOUSE = "qualifiedwarehouse";
	public static final String QUALIFIEDLOCATION = "qualifiedlocation";
	public static final String UNQUALIFIEDWAREHOUSE = "unqualifiedwarehouse";
	public static final String UNQUALIFIEDLOCATION = "unqualifiedlocation";
	/**
	 * The left and total inspection quantities each come as a qty and baseqty pair, like the
	 * qualified and unqualified keys below.
	 */
	public static final String LEFTINSPQTY = "leftinspqty";
	public static final String LEFTINSPBASEQTY = "leftinspbaseqty";
	public static final String TOTALINSPQTY = "totalinspqty";
	public static final String TOTALINSPBASEQTY = "totalinspbaseqty";
	
	/**
	 * Plain warehouse key, kept beside the outwarehouse key and the qualified and unqualified
	 * warehouse keys above.
	 */
	public static final String WAREHOUSE = "warehouse";
    public static final String QUALIFIEDINVBASEQTY = "qualifiedinvbaseqty"; //待入库合格品入库基本数量
    public static final String QUALIFIEDINVQTY = "qualifiedinvqty"; //待入库合格品入库数量
    public static final String CHECKAGAINBASEQTY = "checkagainbaseqty"; //复检不合格品基本数量
    public static final String CHECKAGAINQTY = "checkagainqty"; //复检不合格品数量
    
    public static final String QUALIFIEDBASEQTY = "qualifiedbaseqty"; //待合格入库基本数量
    public static final String UNQUALIFIEDQTY = "unqualifiedqty"; //检验不合格数量
    public static final String UNQUALIFIEDBASEQTY = "unqualifiedbaseqty"; //检验不合格基本数量
	
    public static final String QUALREMAININVBASEQTY= "qualremaininvbaseqty"; //合格品待入库基本数量
    public static final String QUALREMAININVQTY = "qualremaininvqty"; //合格品待入库数量
    public static final String UNQUALREMAININVBASEQTY = "unqualremaininvbaseqty"; //不合格品待入库基本数量
    public static final String UNQUALREMAININVQTY = "unqualremaininvqty"; //不合格品待入库数量
    
    public static final String UNQUALIFIEDINVBASEQTY = "unqualifiedinvbaseqty"; //待入库不合格品入库基本数量
    public static final String UNQUALIFIEDINVQTY = "unqualifiedinvqty"; //待入库不合格品入库数量
    
    /**
     * Links an entry to its inspection task line by that line's internal id; the next key keeps
     * the line sequence of the inspection request instead.
     */
    public static final String INSPECTDEMANDBILLENTRYID = "inspectdemandbillentryid"; //检验任务单分录内码
    public static final String SRCBILLENTRYSEQ = "srcbillentryseq"; //检验申请单分录序号

}
