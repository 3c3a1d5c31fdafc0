/*
 * Keeps a list of TaskItem records together with their subtotal, per-tax TaxAmount records, grand
 * total, payments and amount due. recomputeTotals chooses one of three paths by company module:
 * Acomba, Sage 50 or a generic one. Each path clears and rebuilds the tax amount list, calls
 * computeTotal on every item, sums the subtotal, adds up taxes and ends in finalizeTotals, which
 * sets total and amountDue. Items are found by database id or by UID through indexOf, and removing
 * an item also drops the items it lists as related and any references to it held by other items.
 */
package cc.diffusion.progression.ws.mobile.task;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.utils.RecordsUtils;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecord;
import cc.diffusion.progression.ws.mobile.base.ArrayOfRecordRef;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordRef;
import cc.diffusion.progression.ws.mobile.base.RecordType;
import cc.diffusion.progression.ws.mobile.tax.Tax;
import cc.diffusion.progression.ws.mobile.tax.TaxConfig;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.GenericValidator;

    public class TaskItemList extends Record {

	private static final long serialVersionUID = 7491903590380049884L;
	/**
	 * Sum of item totals; set only by the recompute paths.
	 */
	protected BigDecimal subTotal;
	protected ArrayOfRecord taskItems;
	/**
	 * Holds TaxAmount records, at most one per tax id, because addTaxToTaxAmounts skips taxes
	 * already present.
	 */
	protected ArrayOfRecord taxAmounts;
	/**
	 * subTotal plus the sum of taxAmounts, rounded to two decimals.
	 */
	protected BigDecimal total;

	protected BigDecimal totalPayments;

	/**
	 * total minus totalPayments, or total alone when no payments are set; kept current by
	 * recomputeAmountDue.
	 */
	protected BigDecimal amountDue;


	protected ArrayOfRecord payments;

	/**
	 * Gets the value of the taskItems property.
	 * @return possible object is {@link ArrayOfRecord }
	 */
	public ArrayOfRecord getTaskItems() {
		return taskItems;
	}

	/**
	 * Sets the value of the taskItems property.
	 * @param taskItems allowed object is {@link ArrayOfRecord }
	 */
	public void setTaskItems(ArrayOfRecord taskItems) {
		this.taskItems = taskItems;
	}

	/**
	 * Gets the value of the taxAmounts property.
	 * @return possible object is {@link ArrayOfRecord }
	 */
	public ArrayOfRecord getTaxAmounts() {
		return taxAmounts;
	}

	/**
	 * Sets the value of the taxAmounts property.
	 * @param taxAmounts allowed object is {@link ArrayOfRecord }
	 */
	public void setTaxAmounts(ArrayOfRecord taxAmounts) {
		this.taxAmounts = taxAmounts;
	}

	/**
	 * Gets the value of the subTotal property.
	 *
	 * @return possible object is {@link BigDecimal }
	 */
	public BigDecimal getSubTotal() {
		return subTotal;
	}

	/**
	 * Sets the value of the subTotal property.
	 *
	 * @param subTotal allowed object is {@link BigDecimal }
	 */
	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	/**
	 * Gets the value of the total property.
	 *
	 * @return possible object is {@link BigDecimal }
	 */
	public BigDecimal getTotal() {
		return total;
	}

	/**
	 * Sets the value of the total property.
	 *
	 * @param total allowed object is {@link BigDecimal }
	 */
	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	@Override
	public RecordType getRecordType() {
		return RecordType.TASK_ITEM_LIST;
	}

	/**
	 * Returns null when no item matches. Requires taskItems to be set, and runs the linear search
	 * twice.
	 */
	public TaskItem getTaskItem(RecordRef ref){
		if(indexOf(ref)>-1){
			return (TaskItem) taskItems.getRecord().get(indexOf(ref));
		}
		return null;
	}

	public BigDecimal getAmountDue() {
		return amountDue;
	}

	public void setAmountDue(BigDecimal amountDue) {
		this.amountDue = amountDue;
	}

	public BigDecimal getTotalPayments() {
		return totalPayments;
	}

	public void setTotalPayments(BigDecimal totalPayments) {
		this.totalPayments = totalPayments;
	}

	public ArrayOfRecord getPayments() {
		return payments;
	}

	public void setPayments(ArrayOfRecord payments) {
		this.payments = payments;
	}

	private int indexOf(TaskItem taskItem) {
		return indexOf(RecordsUtils.createRecordRef(taskItem));
	}

	/**
	 * An item matches on id only when its id is positive, so unsaved items with id null or 0 match
	 * only by a non-empty UID. For example, an item with id 0 and UID "u1" matches a ref whose UID
	 * is "u1", whatever the ref's id. Returns the position of the first match, or -1.
	 */
	private int indexOf(RecordRef recordRef){
		ListIterator<Record> iter = getTaskItems().getRecord().listIterator();
		while (iter.hasNext()) {
			TaskItem load = (TaskItem)iter.next();
			if(load.getId()!=null && load.getId() > 0){
				if(load.getId().equals(new Long(recordRef.getId()))){
					return iter.previousIndex();
				}
			}
			if(load.getUID()!=null && load.getUID().length()>0){
				if(load.getUID().equals(recordRef.getUID())){
					return iter.previousIndex();
				}
			}
		}
		return -1;

	}

	/**
	 * Removes each item listed in taskItem's related refs. The index is looked up again for every
	 * ref because each removal shifts the positions that follow.
	 */
	private void removeRelatedItems(TaskItem taskItem){
		if( taskItem != null && taskItem.getRelatedItems() != null && !taskItem.getRelatedItems().getRecordRef().isEmpty()) {
			ArrayOfRecordRef relatedItems = taskItem.getRelatedItems();
			List<RecordRef> relatedToChildrenOfTaskItem = relatedItems != null ? relatedItems.getRecordRef() : null;
			for( RecordRef childOfTaskItem : relatedToChildrenOfTaskItem) {
				int taskItemIndex = indexOf(childOfTaskItem);
				if( taskItemIndex > -1 ) {
					getTaskItems().getRecord().remove(taskItemIndex);
				}
			}
		}
	}

	/**
	 * Removes the item, then its related items, then the first reference to its UID in every
	 * remaining item's related list. taskItem must have a non-null UID. Totals are recomputed even
	 * when the item was not found.
	 */
	public void removeTaskItem(ProgressionDao dao, TaskItem taskItem, TaxConfig taxConfig){
		int index = indexOf(taskItem);
		if(index>-1){
			getTaskItems().getRecord().remove(index);
			removeRelatedItems(taskItem);
			List<Record> listtemp = getTaskItems().getRecord();
			for (Iterator iterator = listtemp.iterator(); iterator.hasNext();) {
				TaskItem temp = (TaskItem) iterator.next();
				if(temp.getRelatedItems() != null && !temp.getRelatedItems().getRecordRef().isEmpty()){
					List<RecordRef> relatedItems = temp.getRelatedItems().getRecordRef();
					ListIterator<RecordRef> liter = relatedItems.listIterator();
					while (liter.hasNext()) {
						RecordRef ref = liter.next();
						if(taskItem.getUID().equals(ref.getUID())){
							temp.getRelatedItems().getRecordRef().remove(liter.previousIndex());
							break;
						}
					}
				}
			}
		}
		recomputeTotals(dao, taxConfig);
	}

	/**
	 * Does nothing when there are no items. The Acomba path is taken only when there is no list
	 * tax config or it has an external id. An Acomba company whose config lacks one falls through
	 * to the Sage check and then to the generic path.
	 */
	public void recomputeTotals(ProgressionDao dao, TaxConfig taxConfig) {
		if (getTaskItems() == null) {
			return;
		}
		if (dao.hasModuleAcomba() && (taxConfig == null || taxConfig.getExternalId() != null)) {
			recomputeItemListTotalsAcomba(taxConfig, dao);
			return;
		}
		if (dao.hasModuleSage50()) {
			recomputeItemListTotalsSage(dao, taxConfig);
			return;
		}
		Map<Long, BigDecimal> taxableBaseByTaxConfigId = computeSubtotals(dao, taxConfig);
		recomputeTax(dao, taxConfig, taxableBaseByTaxConfigId);
		finalizeTotals();
	}

	/**
	 * Rounds the running tax sum to two decimals after each addition. taxAmounts, subTotal and
	 * every amount must be non-null. amountDue is updated last, because it depends on the new
	 * total.
	 */
	private void finalizeTotals() {
		BigDecimal taxes = new BigDecimal("0");
		for (Record r : getTaxAmounts().getRecord()) {
			TaxAmount ta = (TaxAmount) r;
			taxes = taxes.add(ta.getAmount()).setScale(2, BigDecimal.ROUND_HALF_UP);
		}
		total = subTotal.add(taxes).setScale(2, BigDecimal.ROUND_HALF_UP);
		recomputeAmountDue();
	}

	/**
	 * Also updates each item's own total through computeTotal. Taxable items are grouped by tax
	 * config id: the item's own config unless the company has the "avantage" module, otherwise the
	 * list's config. A taxable item with neither config adds to the subtotal but to no tax base.
	 * Example: taxable items of 10.00 and 5.50 with no own config, list config id 7, give {7:
	 * 15.50}.
	 */
	private Map<Long, BigDecimal> computeSubtotals(ProgressionDao dao, TaxConfig taxConfig) {
		RecordRef taxConfigRef = taxConfig != null ? new RecordRef(taxConfig) : null;
		Map<Long, BigDecimal> taxableBaseByTaxConfigId = new HashMap<>();
		BigDecimal subTotal = new BigDecimal("0");
		for (Record r : getTaskItems().getRecord()) {
			if (r == null) {
				continue;
			}
			TaskItem item = (TaskItem) r;
			item.computeTotal(dao);
			subTotal = subTotal.add(item.getTotal()).setScale(2, BigDecimal.ROUND_HALF_UP);
			if (item.isTaxable()) {
				RecordRef itemTaxConfigRef = !dao.isCieHasModule("avantage") ? item.getTaxConfigRef() : null;
				if (itemTaxConfigRef == null) {
					itemTaxConfigRef = taxConfigRef;
				}
				if (itemTaxConfigRef != null) {
					BigDecimal current = taxableBaseByTaxConfigId.get(itemTaxConfigRef.getId());
					BigDecimal dirtyTotal = current == null ? item.getTotal() : current.add(item.getTotal());
					BigDecimal newTotal = dirtyTotal.setScale(2, BigDecimal.ROUND_HALF_UP);
					taxableBaseByTaxConfigId.put(itemTaxConfigRef.getId(), newTotal);
				}
			}
		}
		this.subTotal = subTotal;
		return taxableBaseByTaxConfigId;
	}

	/**
	 * First registers a zero TaxAmount for every tax of the list config and of each item's config,
	 * then taxes each config's base with that config's taxes in order. A percent is used directly
	 * as a multiplier, and a tax flagged taxable raises the base for the taxes after it. Example:
	 * base 100.00 with a taxable 0.05 and then 0.09975 gives 5.00 and (105.00 × 0.09975) =
	 * 10.47375, rounded to 10.47.
	 */
	private void recomputeTax(ProgressionDao dao, TaxConfig taxConfig, Map<Long, BigDecimal> taxableBaseByTaxConfigId) {
		if (taxAmounts == null) {
			taxAmounts = new ArrayOfRecord();
		}
		List<Record> taxAmountList = taxAmounts.getRecord();
		taxAmountList.clear();
		addTaxConfigToTaxTotals(taxAmountList, taxConfig);
		if (!dao.isCieHasModule("avantage")) {
			for (Record r : getTaskItems().getRecord()) {
				TaskItem item = (TaskItem) r;
				if (item.getTaxConfigRef() != null) {
					addTaxConfigToTaxTotals(taxAmountList, (TaxConfig) dao.get(item.getTaxConfigRef()));
				}
			}
		}
		for (Map.Entry<Long, BigDecimal> taxEntry : taxableBaseByTaxConfigId.entrySet()) {
			long id = taxEntry.getKey();
			BigDecimal itemValue = taxEntry.getValue();
			TaxConfig loadedConfig = (TaxConfig) dao.get(RecordType.TAX_CONFIG, Long.valueOf(id));
			if (loadedConfig == null || loadedConfig.getTaxes() == null || loadedConfig.getTaxes().getRecord().isEmpty()) {
				continue;
			}
			BigDecimal previousTax = new BigDecimal(0);
			for (Record t : loadedConfig.getTaxes().getRecord()) {
				Tax tax = (Tax) t;
				BigDecimal taxAmountSubtotal = itemValue.add(previousTax);
				BigDecimal taxAmount =
						taxAmountSubtotal
								.multiply(new BigDecimal(String.valueOf(tax.getPercent())))
								.setScale(2, BigDecimal.ROUND_HALF_UP);
				TaxAmount amountForTax = getTaxAmountForTax(taxAmountList, tax.getId());
				// Relies on an entry for this tax id having been registered above.
				amountForTax.setAmount(amountForTax.getAmount().add(taxAmount));
				if (tax.isTaxable()) {
					previousTax = previousTax.add(taxAmount);
				}
			}
		}
	}

	/**
	 * A tax shared by several configs keeps a single accumulating entry.
	 */
	private void addTaxToTaxAmounts(Tax tax, List<Record> list) {
		if (getTaxAmountForTax(list, tax.getId()) == null) {
			TaxAmount ta = new TaxAmount();
			ta.setAmount(new BigDecimal("0"));
			ta.setTaxRef(new RecordRef(tax));
			list.add(ta);
		}
	}

	/**
	 * A null list falls back to this object's own taxAmounts. Returns the first entry whose taxRef
	 * id equals id, or null when the list is null, empty or has no match.
	 */
	public TaxAmount getTaxAmountForTax(List<? extends Record> taList, long id) {
		if (taList == null) {
			if (getTaxAmounts() != null) {
				taList = getTaxAmounts().getRecord();
			} else {
				taList = null;
			}
		}
		if (taList != null && !taList.isEmpty()) {
			for (Record record : taList) {
				TaxAmount ta = (TaxAmount) record;
				if(ta.getTaxRef().getId() == id){
					return ta;
				}
			}
		}
		return null;
	}

	/**
	 * A null config, or one without taxes, adds nothing.
	 */
	private void addTaxConfigToTaxTotals(List<Record> list, TaxConfig taxConfig) {
		if (taxConfig != null) {
			if (taxConfig.getTaxes() != null && !taxConfig.getTaxes().getRecord().isEmpty()) {
				List<Record> tl = taxConfig.getTaxes().getRecord();
				for (Record record : tl) {
					Tax tax = (Tax) record;
					addTaxToTaxAmounts(tax, list);
				}
			}
		}
	}

	/**
	 * Registers only the list config's taxes. Each taxable item is then taxed on its own, without
	 * rounding per item; rounding to cents happens only in finalizeTotals.
	 */
	private void recomputeItemListTotalsAcomba(TaxConfig taxConfig, ProgressionDao dao) {
		if (taxAmounts == null) {
			taxAmounts = new ArrayOfRecord();
		}
		List<Record> alist = taxAmounts.getRecord();
		alist.clear();
		addTaxConfigToTaxTotals(alist, taxConfig);
		BigDecimal subTotal = new BigDecimal("0");
		for (Record r : getTaskItems().getRecord()) {
			if (r == null) {
				continue;
			}
			TaskItem item = (TaskItem) r;
			item.computeTotal(dao);
			subTotal = subTotal.add(item.getTotal()).setScale(2, BigDecimal.ROUND_HALF_UP);
			computeItemTaxTotalAcomba(item, taxConfig, dao);
		}
		this.subTotal = subTotal;
		finalizeTotals();
	}

	/**
	 * Registers the taxes of the list config and of every item config first, so the lookup below
	 * finds an entry. Item totals come from computeTotal's Sage branch and are already at two
	 * decimals. Each item is taxed separately with its own config, or the list config when it has
	 * none, and rounded per item and per tax.
	 */
	private void recomputeItemListTotalsSage(ProgressionDao dao, TaxConfig taxConfig) {
		if (taxAmounts == null) {
			taxAmounts = new ArrayOfRecord();
		}
		List<Record> alist = taxAmounts.getRecord();
		alist.clear();
		addTaxConfigToTaxTotals(alist, taxConfig);
		for (Record r : getTaskItems().getRecord()) {
			if (r == null) {
				continue;
			}
			TaskItem tItem = (TaskItem) r;
			if (tItem.getTaxConfigRef() != null) {
				TaxConfig iTax = dao.getTaxConfig(tItem.getTaxConfigRef().getId());
				addTaxConfigToTaxTotals(alist, iTax);
			}
		}
		BigDecimal subTotal = new BigDecimal("0");
		for (Record r : getTaskItems().getRecord()) {
			if (r == null) {
				continue;
			}
			TaskItem item = (TaskItem) r;
			item.computeTotal(dao);
			subTotal = subTotal.add(item.getTotal());
			if(!item.isTaxable()) {
				continue;
			}
			TaxConfig iTax = null;
			if (item.getTaxConfigRef() != null) {
				iTax = dao.getTaxConfig(item.getTaxConfigRef().getId());
			}
			if (iTax == null) {
				iTax = taxConfig;
			}
			if (iTax == null || iTax.getTaxes() == null) {
				continue;
			}
			List<Record> taxes = iTax.getTaxes().getRecord();
			if (taxes == null) {
				continue;
			}
			BigDecimal previousTax = new BigDecimal(0);
			for (Record t : taxes) {
				Tax tax = (Tax) t;
				BigDecimal taxAmount =
						item.getTotal().add(previousTax)
								.multiply(new BigDecimal(String.valueOf(tax.getPercent())))
								.setScale(2, BigDecimal.ROUND_HALF_UP);
				TaxAmount amountForTax = getTaxAmountForTax(alist, tax.getId());
				amountForTax.setAmount(amountForTax.getAmount().add(taxAmount));
				if (tax.isTaxable()) {
					previousTax = previousTax.add(taxAmount);
				}
			}
		}
		setSubTotal(subTotal);
		finalizeTotals();
	}

	/**
	 * Walks the list config's taxes. For each one, it swaps in the tax from the item's own config
	 * that has the same Acomba tax id, if any, and uses that tax's percent and taxable flag. The
	 * RuntimeException enforces that the caller registered the list config's taxes first.
	 */
	private void computeItemTaxTotalAcomba(TaskItem item, TaxConfig taxConfig, ProgressionDao dao) {
		if (!item.isTaxable()) {
			return;
		}
		if (taxConfig != null && taxConfig.getTaxes() != null) {
			List<Record> taxItems = taxConfig.getTaxes().getRecord();
			BigDecimal previousTax = new BigDecimal("0");
			for (Record r : taxItems) {
				Tax tax = (Tax) r;
				TaxAmount ta = getTaxAmountForTax(taxAmounts.getRecord(), tax.getId());
				if (ta == null) {
					throw new RuntimeException("Problem occurred computing taxtotal");
				}
				Tax selectedTax = getTaxForExternalId((item.getTaxConfigRef() != null)?dao.getTaxConfig(item.getTaxConfigRef().getId()):null, tax.getExternalId(), dao);
				if (selectedTax == null) {
					selectedTax = tax;
				}
				BigDecimal value = previousTax.add(item.getTotal()).multiply(new BigDecimal(String.valueOf(selectedTax.getPercent())));
				if (selectedTax.isTaxable()) {
					previousTax = previousTax.add(value);
				}
				if(ta.getAmount() == null){
					ta.setAmount(new BigDecimal("0"));
				}
				ta.setAmount(ta.getAmount().add(value));
			}
		}
	}

	/**
	 * Returns the first tax in the config whose parsed id equals the parsed id of externalId, or
	 * null. Blank ids parse to "" in the non-async format, so a blank externalId matches the first
	 * tax whose external id is also blank.
	 */
	private Tax getTaxForExternalId(TaxConfig taxConfig, String externalId, ProgressionDao dao) {
		if (taxConfig != null && taxConfig.getTaxes() != null) {
			String exId = getTaxIdFromAcombaExternalId(externalId, dao);
			List<Record> taxItems = taxConfig.getTaxes().getRecord();
			for (Record r : taxItems) {
				Tax tax = (Tax) r;
				String taxExId = getTaxIdFromAcombaExternalId(tax.getExternalId(), dao);
				if (taxExId != null && taxExId.equals(exId)) {
					return tax;
				}
			}
		}
		return null;
	}

	/**
	 * Blank input gives "". Outside the acombaAsync module, the id must split on '_' into exactly
	 * two non-empty tokens, and the second is returned, so "A_B" gives "B" while "A" or "A_B_C"
	 * give "".
	 */
	private String getTaxIdFromAcombaExternalId(String externalId, ProgressionDao dao) {
		if (GenericValidator.isBlankOrNull(externalId)) {
			return "";
		}
		if (dao.isCieHasModule("acombaAsync")) {
			return getTaxIdFromAcombaAsyncExternalId(externalId);
		}
		String[] externalIdSplit = StringUtils.split(externalId, '_');
		if (externalIdSplit.length == 2) {
			return externalIdSplit[1];
		} else {
			return "";
		}
	}

	/**
	 * Takes the part after '|' when there are exactly two parts, and otherwise the whole id, then
	 * returns the first of exactly two '_' tokens, so "P|A_B" gives "A". Any other form gives
	 * null, which never matches in getTaxForExternalId.
	 */
	private String getTaxIdFromAcombaAsyncExternalId(String externalId) {
		String[] asyncExtIdSplit = StringUtils.split(externalId, "|");
		String extIdPart = asyncExtIdSplit.length == 2 ? asyncExtIdSplit[1] : externalId;
		String[] taxIdSplit = StringUtils.split(extIdPart, '_');
		if (taxIdSplit.length == 2) {
			return taxIdSplit[0];
		}
		return null;
	}

	/**
	 * total must already be computed, because a null total throws here.
	 */
	public void recomputeAmountDue(){
		if(totalPayments != null){
			amountDue = total.subtract(totalPayments);
		}else{
			amountDue = total;
		}
	}

	/**
	 * True for a balance of at least one cent in either direction, tested through a double
	 * conversion.
	 */
	public boolean hasAmountDue(){
		return amountDue != null && Math.abs(amountDue.doubleValue()) >= 0.01;
	}
	/**
	 * True only for a credit of one cent or more, so -0.005 counts as nothing due.
	 */
	public boolean hasNegativeAmountDue(){
		return amountDue != null && amountDue.doubleValue() <= -0.01;
	}

	@Override
	public String toString() {
		return "TaskItemList{" +
				"subTotal=" + subTotal +
				", taskItems=" + taskItems +
				", taxAmounts=" + taxAmounts +
				", total=" + total +
				'}';
	}
}
