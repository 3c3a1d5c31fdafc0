/*
 * Holds the fields of one payment-terminal receipt as a read-only record: subclasses assign the
 * protected fields, and callers read them back through the getters, since the class has no setters
 * or other logic. Text fields start as empty strings and demoMode as false, so an unset one reads
 * as "" or false. The status, type, card type, entry mode and account type fields start as null
 * instead.
 */
package cc.diffusion.progression.android.activity.payment;

import cc.diffusion.progression.android.activity.payment.ingenico.TransactionStatus;

import java.io.Serializable;

/**
 * Abstract, so only a subclass that fills the fields can be created. Writing an instance with Java
 * serialization requires every field type, including TransactionStatus, PaymentModes,
 * CardEntryModes and AccountTypes, to be serializable as well.
 */
public abstract class TerminalReceipt implements Serializable {

	/**
	 * Fixed, so a receipt serialized earlier still reads back after compatible edits to the class;
	 * changing it makes those older instances fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 3265710120982461195L;
	/**
	 * Null until a subclass sets it, as with the other non-String fields, so callers of these
	 * getters must handle null.
	 */
	protected TransactionStatus transactionStatus;
	protected TransactionType transactionType;
	protected String transactionDate = "";
	protected String transactionTime = "";
	protected PaymentModes customerCardType;
	/**
	 * Amounts are kept as the text the subclass stores, with no parsing or arithmetic here, so
	 * nothing checks totalAmount against the transaction, tip, cashback and surcharge amounts.
	 */
	protected String totalAmount = "";
	protected String transactionAmount = "";
	protected String tipAmount = "";
	protected String cashbackAmount = "";
	protected String surchargeAmount = "";
	protected String invoiceNo = "";
	/**
	 * getDemoMode returns false when a subclass never sets this.
	 */
	protected boolean demoMode = false;
	protected String terminalId = "";
	protected String customerAccountNumber = "";
	/**
	 * Read through getaId, whose spelling follows this field name.
	 */
	protected String aId = "";
	protected String tvr = "";
	protected String tsi = "";
	protected String iso = "";
	protected String hostResponseCode = "";
	protected String authorizationNo = "";
	protected String purchaseOrderNo = "";
	protected String sequenceNo = "";
	protected String referenceNo = "";
	protected String cvmResult = "";
	protected CardEntryModes cardEntryMode;
	protected AccountTypes customerAccountType;
	protected String customerLanguage = "";

	//additional data
	protected String batchNo = "";

	/**
	 * Six endorsement lines numbered from 1, each a separate field with its own getter, so adding
	 * a line means adding both.
	 */
	protected String endorsementLine1 = "";
	protected String endorsementLine2 = "";
	protected String endorsementLine3 = "";
	protected String endorsementLine4 = "";
	protected String endorsementLine5 = "";
	protected String endorsementLine6 = "";

	/**
	 * A second set of six endorsement lines, read through the getCustomerEndorsementLine getters
	 * and kept apart from endorsementLine1 to 6, so the two sets can differ.
	 */
	protected String customerEndorsementLine1 = "";
	protected String customerEndorsementLine2 = "";
	protected String customerEndorsementLine3 = "";
	protected String customerEndorsementLine4 = "";
	protected String customerEndorsementLine5 = "";
	protected String customerEndorsementLine6 = "";

	/**
	 * Seven footer lines, and below them seven header lines, one more than each endorsement set;
	 * an unused line stays empty rather than null.
	 */
	protected String receiptFooter1 = "";
	protected String receiptFooter2 = "";
	protected String receiptFooter3 = "";
	protected String receiptFooter4 = "";
	protected String receiptFooter5 = "";
	protected String receiptFooter6 = "";
	protected String receiptFooter7 = "";

	protected String receiptHeader1 = "";
	protected String receiptHeader2 = "";
	protected String receiptHeader3 = "";
	protected String receiptHeader4 = "";
	protected String receiptHeader5 = "";
	protected String receiptHeader6 = "";
	protected String receiptHeader7 = "";

	protected String emvApplicationLabelOrPreferredName = "";

	/**
	 * Every getter returns the stored field as the subclass left it, with no copying, trimming or
	 * formatting.
	 */
	public TransactionStatus getTransactionStatus() {
		return transactionStatus;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public String getTransactionDate() {
		return transactionDate;
	}

	public String getTransactionTime() {
		return transactionTime;
	}

	public PaymentModes getCustomerCardType() {
		return customerCardType;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getTransactionAmount() {
		return transactionAmount;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public String getCashbackAmount() {
		return cashbackAmount;
	}

	public String getSurchargeAmount() {
		return surchargeAmount;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public boolean getDemoMode() {
		return demoMode;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public String getCustomerAccountNumber() {
		return customerAccountNumber;
	}

	public String getaId() {
		return aId;
	}

	public String getTvr() {
		return tvr;
	}

	public String getTsi() {
		return tsi;
	}

	public String getIso() {
		return iso;
	}

	/**
	 * Belongs to the additional data group and reads as empty when the subclass supplies no batch
	 * number.
	 */
	public String getBatchNo() {
		return batchNo;
	}

	public String getCustomerEndorsementLine1() {
		return customerEndorsementLine1;
	}

	public String getCustomerEndorsementLine2() {
		return customerEndorsementLine2;
	}

	public String getCustomerEndorsementLine3() {
		return customerEndorsementLine3;
	}

	public String getCustomerEndorsementLine4() {
		return customerEndorsementLine4;
	}

	public String getCustomerEndorsementLine5() {
		return customerEndorsementLine5;
	}

	public String getCustomerEndorsementLine6() {
		return customerEndorsementLine6;
	}

	public String getHostResponseCode() {
		return hostResponseCode;
	}

	public String getAuthorizationNo() {
		return authorizationNo;
	}

	public String getReceiptFooter1() {
		return receiptFooter1;
	}

	public String getReceiptFooter2() {
		return receiptFooter2;
	}

	public String getReceiptFooter3() {
		return receiptFooter3;
	}

	public String getReceiptFooter4() {
		return receiptFooter4;
	}

	public String getReceiptFooter5() {
		return receiptFooter5;
	}

	public String getReceiptFooter6() {
		return receiptFooter6;
	}

	public String getReceiptFooter7() {
		return receiptFooter7;
	}


	public String getEndorsementLine1() {
		return endorsementLine1;
	}

	public String getEndorsementLine2() {
		return endorsementLine2;
	}

	public String getEndorsementLine3() {
		return endorsementLine3;
	}

	public String getEndorsementLine4() {
		return endorsementLine4;
	}

	public String getEndorsementLine5() {
		return endorsementLine5;
	}

	public String getEndorsementLine6() {
		return endorsementLine6;
	}

	public String getReceiptHeader1() {
		return receiptHeader1;
	}

	public String getReceiptHeader2() {
		return receiptHeader2;
	}

	public String getReceiptHeader3() {
		return receiptHeader3;
	}

	public String getReceiptHeader4() {
		return receiptHeader4;
	}

	public String getReceiptHeader5() {
		return receiptHeader5;
	}

	public String getReceiptHeader6() {
		return receiptHeader6;
	}

	public String getReceiptHeader7() {
		return receiptHeader7;
	}

	public String getPurchaseOrderNo() {
		return purchaseOrderNo;
	}

	public String getEmvApplicationLabelOrPreferredName() {
		return emvApplicationLabelOrPreferredName;
	}

	/**
	 * Returns null when no entry mode was recorded, unlike the text getters, which fall back to
	 * "".
	 */
	public CardEntryModes getCardEntryMode() {
		return cardEntryMode;
	}

	public String getCustomerLanguage() {
		return customerLanguage;
	}

	public AccountTypes getCustomerAccountType() {
		return customerAccountType;
	}

	public String getSequenceNo() {
		return sequenceNo;
	}

	public String getReferenceNo() {
		return referenceNo;
	}

	public String getCvmResult() {
		return cvmResult;
	}
}
