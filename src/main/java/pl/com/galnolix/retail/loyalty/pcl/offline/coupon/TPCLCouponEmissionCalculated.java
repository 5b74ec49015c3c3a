/*
 * Pairs the loyalty rules that were used with the coupons they emitted, kept as two lists that are
 * returned as they are, without copying.
 */
package pl.com.galnolix.retail.loyalty.pcl.offline.coupon;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.coupons.ICouponsPmtCoupon;
import pl.com.galnolix.retail.loyalty.pcl.rule.IPCLRuleUsed;

public class TPCLCouponEmissionCalculated {

	private List<IPCLRuleUsed> usedRuleList = new ArrayList<IPCLRuleUsed>();

	private List<ICouponsPmtCoupon> couponEmissionList = new ArrayList<ICouponsPmtCoupon>();

	public TPCLCouponEmissionCalculated() {
	}

	/**
	 * Stores both lists by reference, so later changes made by the caller or by the receiver of a
	 * getter are shared, and null arguments leave null lists.
	 */
	public TPCLCouponEmissionCalculated(List<IPCLRuleUsed> usedRuleList, List<ICouponsPmtCoupon> couponEmissionList) {
		this.usedRuleList = usedRuleList;
		this.couponEmissionList = couponEmissionList;
	}

	/**
	 * Adds to the freshly created lists, so each list holds exactly one entry.
	 */
	public TPCLCouponEmissionCalculated(IPCLRuleUsed used, ICouponsPmtCoupon coupon) {
		this.usedRuleList.add(used);
		this.couponEmissionList.add(coupon);
	}

	public List<IPCLRuleUsed> getUsedRuleList() {
		return usedRuleList;
	}

	public List<ICouponsPmtCoupon> getCouponEmission() {
		return couponEmissionList;
	}

}
