/*
 * Holds the working data for applying loyalty discounts offline to a receipt: positions grouped by
 * product code, and helpers that choose or consume positions of one code to cover a requested
 * quantity. TTRansactionProductGroupManager builds a map from product code to TProductList in its
 * constructor, then answers lookups by receipt index by scanning every list in the map.
 * TProductList.getProductByQuantity changes quantityUsed on the stored positions and returns
 * duplicates, so repeated calls consume quantity cumulatively. Small holder types carry loyalty
 * products, pending percentage and amount discounts, and a comparator for amount-discount
 * positions.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.retail.loyalty.TPozycjaDoRabatuKwotowego;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPCLDiscount;
import pl.com.galnolix.retail.loyalty.pcl.rule.TPositionDiscount;
import pl.com.galnolix.retail.roundup.TDiscountRoundup;
import pl.com.galnolix.udr.UdrIdentifier;
import pl.com.galnolix.utilities.numbers.INumber;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;

public class TWebLoyalty {


	/**
	 * Product entry for a loyalty rule; type and quantityRequired are set only by the two longer
	 * constructors, otherwise type stays -1 and quantityRequired stays null.
	 */
	static class TLoyaltyProduct {
		INumber rulePrice = null;
		INumber quantity = null;
		private UdrIdentifier productId = null;
		private int productPosition = -1;
		private INumber price = null;
		private INumber quantityDiscounted = null;
		private int type = -1;

		private INumber quantityRequired = null;

		TLoyaltyProduct(UdrIdentifier productId, int productPosition, INumber price, INumber quantity, INumber rulePrice) {
			super();
			this.productPosition = productPosition;
			this.price = price;
			this.productId = productId;
			this.quantity = quantity;
			this.rulePrice = rulePrice;
		}
		/**
		 * Leaves productPosition at its default of -1.
		 */
		TLoyaltyProduct(UdrIdentifier productId, INumber price, INumber quantity, INumber rulePrice) {
			super();
			this.price = price;
			this.productId = productId;
			this.quantity = quantity;
			this.rulePrice = rulePrice;
		}

		TLoyaltyProduct(UdrIdentifier productId, int productPosition, INumber price, INumber quantity, INumber rulePrice, int type,
				INumber quantityRequired) {
			this(productId, productPosition, price, quantity, rulePrice);
			this.type = type;
			this.quantityRequired = quantityRequired;
		}
		TLoyaltyProduct(UdrIdentifier productId, INumber price, INumber quantity, INumber rulePrice, int type,
				INumber quantityRequired) {
			this(productId, price, quantity, rulePrice);
			this.type = type;
			this.quantityRequired = quantityRequired;
		}

		INumber getRulePrice() {
			return rulePrice;
		}
		INumber getQuantity() {
			return quantity;
		}
		void setQuantity(INumber quantity) {
			this.quantity = quantity;
		}
		UdrIdentifier getProductId() {
			return productId;
		}
		int getProductPosition() {
			return productPosition;
		}



		INumber getPrice() {
			return price;
		}
		INumber getQuantityDiscounted() {
			return quantityDiscounted;
		}
		void setQuantityDiscounted(INumber quantityDiscounted) {
			this.quantityDiscounted = quantityDiscounted;
		}

		int getType() {
			return type;
		}

		public INumber getQuantityRequired() {
			return quantityRequired;
		}

		public void settQuantityRequired(INumber quantityRequired) {
			this.quantityRequired = quantityRequired;
		}



		/**
		 * Stores the result of subtract back into quantity, so quantity must already be non-null.
		 */
		void substractQuantity(INumber quantity) {
			this.quantity = this.quantity.subtract(quantity);

		}

		/**
		 * True only when the type matches, quantityRequired is positive and quantity reaches it;
		 * e.g. required 2 and quantity 3 gives true, while a null or zero requirement always gives
		 * false.
		 */
		public boolean checkPozycjaSpelniona(int type) {

			if (this.type == type)
				if (quantityRequired != null && quantityRequired.isPositive())
					return quantity.compareTo(quantityRequired) >= 0;
			return false;
		}

	}



	/**
	 * Pairs a TPCLDiscount with an index and the quantity it applies to.
	 */
	public static class TRabatProcentowyDoNalozenia {
		int index = 0;
		TPCLDiscount discount = null;
		INumber quantity;

		public TRabatProcentowyDoNalozenia(int index, TPCLDiscount discount, INumber quantity) {
			super();
			this.discount = discount;
			this.index = index;
			this.quantity = quantity;
		}
	}
	/**
	 * Pairs a position discount with its expected value and quantity.
	 */
	public static class TRabatKwotowyDoNalozenia {
		public TPositionDiscount posDiscount = null;
		public INumber expectedValue = null;
		public INumber quantity = null;

		public TRabatKwotowyDoNalozenia(TPositionDiscount posDiscount, INumber expectedValue, INumber quantity) {
			super();
			this.posDiscount = posDiscount;
			this.expectedValue = expectedValue;
			this.quantity = quantity;
		}
	};

	/**
	 * Orders by quantity ascending and breaks ties by price ascending; both fields must be
	 * non-null on each compared item.
	 */
	static class TPozycjaDoRabatuKwotowegoComparator implements Comparator<TPozycjaDoRabatuKwotowego> {

		@Override
		public int compare(TPozycjaDoRabatuKwotowego p1, TPozycjaDoRabatuKwotowego p2) {
			int ret = p1.quantity.compareTo(p2.quantity);
			return ret == 0 ? p1.price.compareTo(p2.price) : ret;

		}
	}


	/**
	 * Positions that share one product code, as grouped by putProductPosition.
	 */
	public static class TProductList {

		private ArrayList<TProductPosition> productList = new ArrayList<>();

		TProductList() {
		}

		public ArrayList<TProductPosition> getProductList() {
			return productList;
		}
		public void setProductList(ArrayList<TProductPosition> productList) {
			this.productList = productList;
		}
		/**
		 * Linear search returning the first position with that receipt index, or null; the lookups
		 * below search the same way and return one field, so null means no match or a null field.
		 */
		public TProductPosition getProduct(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product;
			}
			return null;
		}
		public String getProductCode(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.code;
			}
			return null;
		}
		public INumber getProductQuantity(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.quantity;
			}
			return null;
		}
		public INumber getProductPrice(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.price;
			}
			return null;
		}
		public INumber getProductBasePrice(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.basePrice;
			}
			return null;
		}
		public INumber getProductBaseValue(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.baseValue;
			}
			return null;
		}
		public UUID getProductUUID(int indexOnReceipt) {
			for (TProductPosition product : productList) {
				if (product.indexOnReceipt == indexOnReceipt)
					return product.uuid;
			}
			return null;
		}
		/**
		 * Sums over all positions; an empty list gives ZERO.
		 */
		public INumber getTotalQuantity() {
			INumber ret = TNumbersFactory.ZERO;
			for (TProductPosition product : productList)
				ret = ret.add(product.quantity);
			return ret;
		}
		public INumber getTotalBaseValue() {
			INumber ret = TNumbersFactory.ZERO;
			for (TProductPosition product : productList)
				ret = ret.add(product.baseValue);
			return ret;
		}

		/**
		 * Partitions while keeping original order: positions whose quantity equals productQuantity
		 * come first, then the rest; e.g. quantities [2,1,3,1] with 1 give [1,1,2,3].
		 */
		public ArrayList<TProductPosition> getProductListSorted(INumber productQuantity) {

			ArrayList<TProductPosition> productListLocalSingle = new ArrayList<>();
			ArrayList<TProductPosition> productListLocal = new ArrayList<>();

			for (TProductPosition product : productList) {
				if (product.quantity.compareTo(productQuantity) == 0)
					productListLocalSingle.add(product);
				else
					productListLocal.add(product);

			}
			productListLocalSingle.addAll(productListLocal);

			return productListLocalSingle;

		}

		/**
		 * Chooses positions whose quantities cover the requested quantity. A one-element list is
		 * returned as the stored list itself, not a copy. Otherwise it works on a copy sorted by
		 * quantity, and when the total does not exceed the request the whole sorted copy is
		 * returned.
		 */
		public ArrayList<TProductPosition> getProductListToUse(INumber quantity) {

			INumber totalQuantity = getTotalQuantity();

			if (productList.size() == 1)
				return productList;

			ArrayList<TProductPosition> productListLocal = new ArrayList<>();
			productListLocal.addAll(productList);
			// Collections.sort is stable, so positions with equal quantities keep their list
			// order.
			Collections.sort(productListLocal, new Comparator<TProductPosition>() {
				@Override
				public int compare(TProductPosition p1, TProductPosition p2) {
					INumber quantity1 = p1.quantity;
					INumber quantity2 = p2.quantity;
					return quantity1.compareTo(quantity2);
				}
			});


			// Excess of the available total over the request; only a positive excess leads to
			// trimming.
			INumber quantityToSubstract = totalQuantity.subtract(quantity);

			if (quantityToSubstract.isPositive()) {
				{
					// First attempt: gather quantity-one positions up to the request, then add one
					// other position equal to the remainder; e.g. quantities [1,1,3,5] with
					// request 5 collect 2 from the ones, need 3, and return [1,1,3].
					ArrayList<TProductPosition> productListLocal2 = new ArrayList<>();
					INumber quantityPlus = TNumbersFactory.ZERO;
					for (TProductPosition productPosition : productListLocal) {
						if (productPosition.quantity.compareTo(TNumbersFactory.ONE) != 0)
							continue;
						if (quantityPlus.add(productPosition.quantity).compareTo(quantity) > 0) {
							break;
						}
						quantityPlus = quantityPlus.add(productPosition.quantity);
						productListLocal2.add(productPosition);
						if (quantityPlus.compareTo(quantity) == 0)
							return productListLocal2;

					}
					INumber quantityToPlus = quantity.subtract(quantityPlus);
					for (TProductPosition productPosition : productListLocal) {
						if (productPosition.quantity.compareTo(TNumbersFactory.ONE) == 0)
							continue;
						if (productPosition.quantity.compareTo(quantityToPlus) == 0) {
							productListLocal2.add(productPosition);
							return productListLocal2;
						}
					}
				}

				// Second attempt: remove the largest position whose quantity equals the excess;
				// e.g. [2,2,3] with request 4 has excess 3 and returns [2,2].
				HashSet<TProductPosition> productListLocalToClear = new HashSet<>();


				for (int i = productListLocal.size() - 1; i >= 0; i--) {
					TProductPosition productPosition = productListLocal.get(i);
					if (productPosition.quantity.compareTo(quantityToSubstract) == 0) {
						productListLocalToClear.add(productPosition);
						break;
					}
				}

				if (productListLocalToClear.size() > 0) {
					for (TProductPosition productPosition : productListLocalToClear) {
						productListLocal.remove(productPosition);
					}
					return productListLocal;
				}




				// Third attempt: walk from the largest down, removing each position not above the
				// remaining excess until it reaches zero; e.g. [3,3,5] with request 4 has excess
				// 7, removes 5, leaves excess 2 and returns [3,3], so the result may still exceed
				// the request.
				for (int i = productListLocal.size() - 1; i >= 0; i--) {
					TProductPosition productPosition = productListLocal.get(i);
					if (productPosition.quantity.compareTo(quantityToSubstract) <= 0) {
						quantityToSubstract = quantityToSubstract.subtract(productPosition.quantity);
						productListLocalToClear.add(productPosition);
					}
					if (quantityToSubstract.isZero())
						break;
				}

				if (productListLocalToClear.size() > 0) {
					for (TProductPosition productPosition : productListLocalToClear) {
						productListLocal.remove(productPosition);
					}
					return productListLocal;
				}

				// Nothing could be removed, so the full sorted copy is returned.
				return productListLocal;
			}
			return productListLocal;
		}

		/**
		 * Takes quantity from positions in list order. Each position with unused quantity yields a
		 * duplicate whose quantityUsed is the amount taken, while the stored position's
		 * quantityUsed grows by the same amount. E.g. positions of 2 and 3 with request 4 yield
		 * duplicates using 2 and 2, leaving the second stored position with 1 unused. If the
		 * positions run out first, only what was taken is returned.
		 */
		public ArrayList<TProductPosition> getProductByQuantity(INumber quantity) {
			ArrayList<TProductPosition> productPositionController = new ArrayList<>();
			for (TProductPosition productPosition : productList) {
				// Despite its name, this local holds the still-unused amount of the position.
				INumber quantityUsed = productPosition.quantity.subtract(productPosition.quantityUsed);
				if (quantityUsed.isZero())
					continue;
				TProductPosition newProductPosition = productPosition.duplicate();
				if (quantityUsed.compareTo(quantity) >= 0) {
					newProductPosition.quantityUsed = TNumbersFactory.createNumber(quantity);
					productPosition.quantityUsed = productPosition.quantityUsed.add(quantity);
				} else {
					newProductPosition.quantityUsed = quantityUsed;
					productPosition.quantityUsed = TNumbersFactory.createNumber(productPosition.quantity);
				}
				productPositionController.add(newProductPosition);
				quantity = quantity.subtract(newProductPosition.quantityUsed);
				// Stops as soon as the request is fully covered, so later positions keep their
				// quantityUsed unchanged.
				if (quantity.isZero()) {
					break;
				}
			}
			return productPositionController;
		}



	}

	/**
	 * Groups receipt positions by product code and answers lookups across all groups.
	 */
	public static class TTRansactionProductGroupManager {

		public HashMap<String, TProductList> productMap = new HashMap<>();
		private TDiscountRoundup.ValueDiscountPriceRoundup valueDiscountPriceRoundupMethod = null;
		/**
		 * Base item count that getProductCount adds virtual positions to.
		 */
		private int itemsCount;

		public TTRansactionProductGroupManager(TDiscountRoundup.ValueDiscountPriceRoundup valueDiscountPriceRoundupMethod,
				ArrayList<TProductPosition> productPositionControllerOriginal, int itemsCount) {
			super();
			this.valueDiscountPriceRoundupMethod = valueDiscountPriceRoundupMethod;
			this.itemsCount = itemsCount;
			for (TProductPosition productPosition : productPositionControllerOriginal) {
				putProductPosition(productPosition.code, productPosition);
			}
		}

		/**
		 * Appends to the list for the code, creating it on first use; putting the same list back
		 * into the map is harmless.
		 */
		public void putProductPosition(String productCode, TProductPosition productPosition) {
			TProductList productList = null;
			if (productMap.containsKey(productCode))
				productList = productMap.get(productCode);
			else
				productList = new TProductList();
			productList.productList.add(productPosition);
			productMap.put(productCode, productList);
		}

		public TDiscountRoundup.ValueDiscountPriceRoundup getValueDiscountPriceRoundupMethod() {
			return valueDiscountPriceRoundupMethod;
		}

		/**
		 * Result is itemsCount plus the number of positions flagged isVirtual across all codes.
		 */
		public int getProductCount() {
			int ret = 0;
			for (TProductList productList : productMap.values()) {
				for (TProductPosition productPosition : productList.getProductList()) {
					if (productPosition.isVirtual)
						ret++;
				}
			}
			return itemsCount + ret;
		}

		/**
		 * Scans lists in HashMap iteration order, so if two lists held the same receipt index the
		 * one returned is not defined; the lookups below follow the same pattern.
		 */
		public TProductPosition getProduct(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				TProductPosition product = productList.getProduct(indexOnReceipt);
				if (product != null)
					return product;

			}
			return null;
		}
		public String getCode(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				String code = productList.getProductCode(indexOnReceipt);
				if (code != null)
					return code;
			}
			return null;
		}
		public INumber getQuantity(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				INumber quantity = productList.getProductQuantity(indexOnReceipt);
				if (quantity != null)
					return quantity;
			}
			return null;
		}
		public INumber getPrice(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				INumber ret = productList.getProductPrice(indexOnReceipt);
				if (ret != null)
					return ret;
			}
			return null;
		}
		public INumber getBasePrice(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				INumber ret = productList.getProductBasePrice(indexOnReceipt);
				if (ret != null)
					return ret;
			}
			return null;
		}
		public INumber getBaseValue(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				INumber ret = productList.getProductBaseValue(indexOnReceipt);
				if (ret != null)
					return ret;
			}
			return null;
		}
		public UUID getUUID(int indexOnReceipt) {
			for (TProductList productList : productMap.values()) {
				UUID ret = productList.getProductUUID(indexOnReceipt);
				if (ret != null)
					return ret;
			}
			return null;
		}

		public HashMap<String, TProductList> getProductMap() {
			return productMap;
		}

		/**
		 * Returns duplicates ordered by price ascending. Within each price, positions with
		 * quantity exactly one come first, then those above one by descending quantity, then those
		 * below one by ascending quantity. E.g. quantities 3, 2, 1, 0.5 and 0.25 at one price come
		 * out as 1, 3, 2, 0.25, 0.5.
		 */
		public List<TProductPosition> getProductPositionListOrderByPrice() {
			List<TProductPosition> tmpList = new ArrayList<>();
			for (TProductList productList : productMap.values()) {
				for (TProductPosition productPosition : productList.getProductList()) {
					tmpList.add(productPosition.duplicate());
				}
			}
			// Equal prices sort by quantity descending, which gives the order inside each bucket
			// below.
			Collections.sort(tmpList, new Comparator<TProductPosition>() {
				@Override
				public int compare(TProductPosition o1, TProductPosition o2) {
					int sold = o1.price.compareTo(o2.price);
					if (sold == 0)
						return o2.quantity.compareTo(o1.quantity);
					else
						return sold;
				}
			});


			List<TProductPosition> ret = new ArrayList<>();
			List<TProductPosition> tmpList1 = new ArrayList<>();
			List<TProductPosition> tmpList2 = new ArrayList<>();
			List<TProductPosition> tmpList3 = new ArrayList<>();
			// Starts at ZERO, so zero-priced positions join the first group without a flush, and
			// the first non-zero price flushes that group.
			INumber priceCur = TNumbersFactory.ZERO;
			for (TProductPosition productPosition : tmpList) {
				// On a price change the finished group is emitted: ones, then above one, then
				// below one reversed to ascending.
				if (productPosition.price.compareTo(priceCur) != 0) {
					priceCur = productPosition.price;
					ret.addAll(tmpList1);
					ret.addAll(tmpList2);
					for (int i = tmpList3.size() - 1; i >= 0; i--)
						ret.add(tmpList3.get(i));
					tmpList1.clear();
					tmpList2.clear();
					tmpList3.clear();
				}
				// Buckets each position by its comparison with one.
				if (productPosition.quantity.compareTo(TNumbersFactory.ONE) == 0)
					tmpList1.add(productPosition);
				else if (productPosition.quantity.compareTo(TNumbersFactory.ONE) == 1)
					tmpList2.add(productPosition);
				else if (productPosition.quantity.compareTo(TNumbersFactory.ONE) == -1)
					tmpList3.add(productPosition);
			}
			// Emits the last price group, which no later price change would flush.
			ret.addAll(tmpList1);
			ret.addAll(tmpList2);

			for(int i = tmpList3.size()-1; i >= 0; i--)
				ret.add(tmpList3.get(i));

			return ret;
		}

		/**
		 * The code must already be in productMap; an unknown code gives null and the call throws
		 * NullPointerException.
		 */
		public ArrayList<TProductPosition> getProductByQuantity(String productCode, INumber productPositionRuleQuantity) {
			return productMap.get(productCode).getProductByQuantity(productPositionRuleQuantity);
		}

	}

	/**
	 * One receipt line with its quantity, prices, values and flags.
	 */
	public static class TProductPosition {
		public String code = "";
		public INumber quantity = TNumbersFactory.ZERO;
		/**
		 * Running amount consumed by getProductByQuantity, never above quantity.
		 */
		public INumber quantityUsed = TNumbersFactory.ZERO;
		public INumber price = TNumbersFactory.ZERO;
		public INumber basePrice = TNumbersFactory.ZERO;
		public INumber basePriceMin = TNumbersFactory.ZERO;
		public INumber value = TNumbersFactory.ZERO;
		public INumber baseValue = TNumbersFactory.ZERO;
		public boolean isVirtual = false;
		public boolean isQuantityChanged = false;
		public boolean forceStorno = false;
		public int indexOnReceipt;
		public UUID uuid;

		public TProductPosition(String code, int indexOnReceipt, INumber quantity, INumber price, INumber basePrice,
				INumber basePriceMin, INumber value, INumber baseValue, UUID uuid) {
			super();
			this.code = code;
			this.indexOnReceipt = indexOnReceipt;
			this.quantity = quantity;
			this.price = price;
			this.basePrice = basePrice;
			this.basePriceMin = basePriceMin;
			this.value = value;
			this.baseValue = baseValue;
			this.uuid = uuid;
		}

		/**
		 * Copies code, numbers and flags into new objects but shares the uuid; quantityUsed is not
		 * copied and starts at ZERO in the copy.
		 */
		public TProductPosition duplicate() {
			TProductPosition productPosition = new TProductPosition(new String(code), indexOnReceipt, TNumbersFactory.createNumber(quantity),
					TNumbersFactory.createNumber(price), TNumbersFactory.createNumber(basePrice), TNumbersFactory.createNumber(
							basePriceMin),
					TNumbersFactory.createNumber(value),
					TNumbersFactory.createNumber(baseValue),
					uuid);
			productPosition.isVirtual = isVirtual;
			productPosition.forceStorno = forceStorno;
			productPosition.isQuantityChanged = isQuantityChanged;
			return productPosition;
		}

		public INumber getQuantity() {
			return quantity;
		}

		public INumber getPrice() {
			return price;
		}

		public int getIndexOnReceipt() {
			return indexOnReceipt;
		}

		/**
		 * Prints the flags and uuid to standard output.
		 */
		public void debug() {
			System.out.println("isQuantityChanged = " + isQuantityChanged);
			System.out.println("isVirtual         = " + isVirtual);
			System.out.println("uuid              = " + uuid);
		}
	}
}
