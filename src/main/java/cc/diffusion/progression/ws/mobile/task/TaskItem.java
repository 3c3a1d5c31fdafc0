package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.ws.mobile.auth.CRUDPermission;
import cc.diffusion.progression.ws.mobile.auth.Permission;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.TaxableRecord;

import java.math.BigDecimal;

/**
 * A line of a task's item list. computeTotal derives its total from price, quantity and rebate;
 * taxes are applied by the owning TaskItemList, not here.
 */
public class TaskItem extends Record implements TaxableRecord {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 2447163607540909528L;
	protected RecordRef taskItemTypeRef;
	protected ArrayOfRecordRef relatedItems;
	protected RecordRef productRef;
	protected String label;
	protected String description;
	protected BigDecimal price;
	protected float quantity;
	protected float quantityConfirmed;
	/**
	 * Used as a fraction: the price is scaled by 1 - rebate, so 0.25 removes a quarter.
	 */
	protected float rebate;
	protected boolean taxable;
	protected BigDecimal total;
	protected RecordRef taxConfigRef;

	public TaskItem(){
		// Id 0 marks an unsaved item. TaskItemList matches items by id only when the id is
		// positive, and falls back to the UID otherwise.
		setId(new Long(0));
	}
	/**
	 * Gets the value of the taskItemTypeRef property.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getTaskItemTypeRef() {
		return taskItemTypeRef;
	}

	/**
	 * Sets the value of the taskItemTypeRef property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setTaskItemTypeRef(RecordRef value) {
		this.taskItemTypeRef = value;
	}

	/**
	 * Gets the value of the relatedItems property.
	 * 
	 * @return possible object is {@link ArrayOfRecordRef }
	 * 
	 */
	public ArrayOfRecordRef getRelatedItems() {
		return relatedItems;
	}

	/**
	 * Sets the value of the relatedItems property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfRecordRef }
	 * 
	 */
	public void setRelatedItems(ArrayOfRecordRef value) {
		this.relatedItems = value;
	}

	/**
	 * Gets the value of the productRef property.
	 * 
	 * @return possible object is {@link RecordRef }
	 * 
	 */
	public RecordRef getProductRef() {
		return productRef;
	}

	/**
	 * Sets the value of the productRef property.
	 * 
	 * @param value
	 *            allowed object is {@link RecordRef }
	 * 
	 */
	public void setProductRef(RecordRef value) {
		this.productRef = value;
	}

	/**
	 * Gets the value of the label property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Sets the value of the label property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the price property.
	 * 
	 * @return possible object is {@link BigDecimal }
	 * 
	 */
	public BigDecimal getPrice() {
		return price;
	}

	/**
	 * Sets the value of the price property.
	 * 
	 * @param value
	 *            allowed object is {@link BigDecimal }
	 * 
	 */
	public void setPrice(BigDecimal value) {
		this.price = value;
	}

	/**
	 * Gets the value of the quantity property.
	 * 
	 */
	public float getQuantity() {
		return quantity;
	}

	/**
	 * Sets the value of the quantity property.
	 * 
	 */
	public void setQuantity(float value) {
		this.quantity = value;
	}

	/**
	 * Gets the value of the taxable property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public boolean isTaxable() {
		return taxable;
	}

	/**
	 * Sets the value of the taxable property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setTaxable(boolean value) {
		this.taxable = value;
	}

	/**
	 * Gets the value of the rebate property.
	 * 
	 */
	public float getRebate() {
		return rebate;
	}

	/**
	 * Sets the value of the rebate property.
	 * 
	 */
	public void setRebate(float value) {
		this.rebate = value;
	}

	public float getQuantityConfirmed() {
		return quantityConfirmed;
	}

	public void setQuantityConfirmed(float value) {
		this.quantityConfirmed = value;
	}

	/**
	 * Gets the value of the total property.
	 * 
	 * @return possible object is {@link BigDecimal }
	 * 
	 */
	public BigDecimal getTotal() {
		return total;
	}

	/**
	 * Sets the value of the total property.
	 * 
	 * @param value
	 *            allowed object is {@link BigDecimal }
	 * 
	 */
	public void setTotal(BigDecimal value) {
		this.total = value;
	}

	/**
	 * Stores the result in total as well as returning it, always at two decimals. A null price
	 * counts as zero. Example with price 12.99, quantity 3 and rebate 0.25: the Sage path gives
	 * 29.22, the other paths 29.23.
	 */
	public BigDecimal computeTotal(ProgressionDao dao) {
		//Sage
		boolean isSage = dao.hasModuleSage50();
		BigDecimal itemPrice = getPrice();
		if(itemPrice == null){
			itemPrice = new BigDecimal("0");
		}
		// Sage rounds the discounted unit price before multiplying by the quantity. That is why
		// its result can differ by a cent from the other paths.
		if( isSage ) {
			/*
				Ce calcul fait les choses ainsi:
				1. Appliquer le rabais
				2. Arrondir au nombre de décimales du prix initial
				3. multiplier par la quantité
				4. arrondir à la deuxième décimale
			 */
			int maxDec = getNumberOfDecimalPlaces(itemPrice);
			// The float goes through String.valueOf so the BigDecimal gets its printed decimal,
			// such as "0.75", rather than its binary expansion.
			itemPrice = itemPrice.multiply(new BigDecimal(String.valueOf(1- getRebate())));
			// With price 12.50 the scale is 1, so 12.50 × 0.75 = 9.375 rounds to 9.4.
			itemPrice = itemPrice.setScale(maxDec, BigDecimal.ROUND_HALF_UP);
			itemPrice = itemPrice.multiply(new BigDecimal(String.valueOf(getQuantity())));
			itemPrice = itemPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
			total = itemPrice;
		}else {
			BigDecimal nTotal = itemPrice.multiply(new BigDecimal(String.valueOf(getQuantity())));
			// Only a positive rebate is deducted in this path.
			if(getRebate()>0f){
				// Avantage rounds the rebate amount to cents before subtracting it.
				if(dao.hasModuleAvantage()){
					//Avantage
					nTotal = nTotal.subtract(nTotal.multiply(new BigDecimal("" + getRebate())).setScale(2, BigDecimal.ROUND_HALF_UP));
				}else{
					// The unrounded rebate amount is subtracted here, and rounding happens once at
					// the end.
					nTotal = nTotal.subtract(nTotal.multiply(new BigDecimal("" + getRebate())));
				}
			}
			total = nTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		return total;
	}

	/**
	 * Number of digits after the decimal point, ignoring trailing zeros.
	 */
	private int getNumberOfDecimalPlaces(BigDecimal d)
	{
		// toPlainString avoids exponent form: 100 strips to 1E+2 but prints as "100", giving 0.
		// 12.50 prints as "12.5", giving 1.
		String s = d.stripTrailingZeros().toPlainString();
		int dot = s.indexOf(".");
		if (dot < 0) {
			return 0;
		} else {
			return s.length() - dot - 1;
		}
	}

	@Override
	public RecordRef getTaxConfigRef() {
		return taxConfigRef;
	}

	@Override
	public void setTaxConfigRef(RecordRef taxConfigRef) {
		this.taxConfigRef = taxConfigRef;
	}

	/**
	 * Update permission on the item list and permission r on items are both required. The item
	 * modification permission then allows any item. Otherwise only the creator may edit, and an
	 * item with no creator is editable by anyone who passed the first two checks.
	 */
	public boolean isEditAllowed(CRUDPermission r, ProgressionDao dao){
		if(!dao.hasEntityPermission("ItemList", CRUDPermission.update)){
			return false;
		}
		if(!dao.hasEntityPermission("Item", r)){
			return false;
		}	
		if(dao.hasPermission(Permission.permission_modification_item)){
			return true;
		}
		if(getCreatorRef() == null){
			return true;
		}else{
			return getCreatorRef().getId() == dao.getCurrentUserId();
		}
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_ITEM;
	}

	@Override
	public String toString() {
		return "TaskItem{" +
				"label='" + label + '\'' +
				", taskItemTypeRef=" + taskItemTypeRef +
				", relatedItems=" + relatedItems +
				", productRef=" + productRef +
				", price=" + price +
				", quantity=" + quantity +
				", quantityConfirmed=" + quantityConfirmed +
				", rebate=" + rebate +
				", taxable=" + taxable +
				", total=" + total +
				'}';
	}
}
