/*
 * Fills PLC optimizer items with live readings and arranges them by their mID and mIndex values.
 * Both public methods first copy readings from a PvRealTimeData list into each item whose mAddress
 * equals a reading's rs485. They then bucket the items by mID in a HashMap, turn it into an
 * ascending-key map through toSortedMap, and sort each bucket by mIndex. groupAndSortPlcItems
 * returns the buckets as separate lists placed by mID, while mergeAndSortPlcItems joins them into
 * one flat list. Items are changed in place, and the returned lists hold the caller's own item
 * objects, so the copied readings also show on the input list.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.entity.PvRealTimeData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * PLC设备数据解析
 */
public class PlcItemsParser {
    /**
     * Orders PLC items by ascending mIndex. It returns 0 for equal indices.
     */
    private static class PlcIndexComparator implements Serializable, Comparator {
        @Override
        public int compare(Object obj, Object obj1) {
            return compareIndex((OptimizerFileData.PLCItem) obj, (OptimizerFileData.PLCItem) obj1);
        }

        /**
         * Integer.compareTo compares the values rather than subtracting them, so indices near the
         * int limits cannot overflow into a wrong sign.
         */
        public int compareIndex(OptimizerFileData.PLCItem left, OptimizerFileData.PLCItem right) {
            return Integer.valueOf(left.mIndex).compareTo(Integer.valueOf(right.mIndex));
        }
    }

    /**
     * Gives the TreeMap built in toSortedMap ascending natural order over the mID keys, so entries
     * are visited from the lowest mID upward.
     */
    static class IntegerKeyComparator implements Serializable, Comparator {
        @Override
        public int compare(Object obj, Object obj1) {
            return compareKeys((Integer) obj, (Integer) obj1);
        }

        public int compareKeys(Integer left, Integer right) {
            return left.compareTo(right);
        }
    }

    /**
     * Returns null for both a null map and an empty map, so callers must check for null rather
     * than for an empty result. Otherwise it copies every entry into a new TreeMap, and the bucket
     * lists are shared with the input map.
     */
    public static Map<Integer, ArrayList<OptimizerFileData.PLCItem>> toSortedMap(Map<Integer, ArrayList<OptimizerFileData.PLCItem>> skuIdMap) {
        if (skuIdMap != null && !skuIdMap.isEmpty()) {
            Map sortedMap = new TreeMap(new IntegerKeyComparator());
            sortedMap.putAll(skuIdMap);
            return sortedMap;
        }
        return null;
    }

    /**
     * Returns a list with one slot per optimizer, where slot k-1 holds the items whose mID is k,
     * sorted by mIndex. Only buckets with mID up to 3 are placed at all. Readings are merged first
     * when plcData has entries; when plcData is empty, the items are grouped as they are.
     */
    public static ArrayList<ArrayList<OptimizerFileData.PLCItem>> groupAndSortPlcItems(ArrayList<PvRealTimeData> plcData, ArrayList<OptimizerFileData.PLCItem> plcList, int optimizerNum) {
        // Pre-fills optimizerNum empty lists so that set(key - 1, ...) below has a slot to
        // replace. Slots with no matching mID stay empty instead of shifting later groups down.
        ArrayList groupList = new ArrayList();
        int position = 0;
        while (position < optimizerNum) {
            groupList.add(new ArrayList());
            position++;
        }
        // With no items, the caller still gets optimizerNum empty slots, or an empty list when
        // optimizerNum is 0 or negative.
        if (plcList == null || plcList.isEmpty()) {
            return groupList;
        }
        // With no live readings, items keep whatever values they already carry and are only
        // grouped.
        if (plcData.isEmpty()) {
            HashMap skuIdMap = new HashMap();
            for (OptimizerFileData.PLCItem item : plcList) {
                // Logging is limited to items with mID below 3 and has no effect on the result.
                if (item.mID < 3) {
                    Logger2.debug("PLCItemsParser", "OptimizerFileData.PLCItem1:" + item.toString());
                }
                // Builds one list per distinct mID, keeping the items' order from plcList until
                // the mIndex sort below.
                ArrayList plcItems = (ArrayList) skuIdMap.get(Integer.valueOf(item.mID));
                if (plcItems == null) {
                    plcItems = new ArrayList();
                    plcItems.add(item);
                    skuIdMap.put(Integer.valueOf(item.mID), plcItems);
                } else {
                    plcItems.add(item);
                }
            }
            Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = toSortedMap(skuIdMap);
            if (sortMap == null || sortMap.isEmpty()) {
                return groupList;
            }
            for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entry : sortMap.entrySet()) {
                Logger2.debug("PLCItemsParser", "skuIdMap.get(skuId " + entry.getKey() + "):" + entry.getValue());
                // Every item in a bucket shares the bucket's mID, so this tests the key itself.
                // Buckets with mID above 3 are left out of the result entirely.
                if (((OptimizerFileData.PLCItem) ((ArrayList) entry.getValue()).get(0)).mID <= 3) {
                    Collections.sort((List) entry.getValue(), new Comparator() {
                        @Override
                        public int compare(Object obj, Object obj1) {
                            return compareIndex((OptimizerFileData.PLCItem) obj, (OptimizerFileData.PLCItem) obj1);
                        }

                        public int compareIndex(OptimizerFileData.PLCItem left, OptimizerFileData.PLCItem right) {
                            return Integer.valueOf(left.mIndex).compareTo(Integer.valueOf(right.mIndex));
                        }
                    });
                    // Keys from 1 to optimizerNum replace their slot, keys of 0 or below are
                    // dropped, and larger keys are appended after the slots. For example, with
                    // optimizerNum 2 and items of mID 1, 1 and 3, the result is [mID-1 items
                    // sorted by mIndex, empty, mID-3 items].
                    if (entry.getKey().intValue() <= optimizerNum) {
                        if (entry.getKey().intValue() > 0) {
                            groupList.set(entry.getKey().intValue() - 1, entry.getValue());
                        }
                    } else {
                        groupList.add(entry.getValue());
                    }
                }
            }
            return groupList;
        }
        // For each item, only the first reading whose rs485 equals the item's mAddress is copied,
        // because isPlcData blocks later matches. Items with no matching reading keep their
        // current values.
        Iterator it = plcList.iterator();
        while (it.hasNext()) {
            boolean isPlcData = false;
            OptimizerFileData.PLCItem plcItem = (OptimizerFileData.PLCItem) it.next();
            Iterator it2 = plcData.iterator();
            while (it2.hasNext()) {
                PvRealTimeData pvRealTimeData = (PvRealTimeData) it2.next();
                if (plcItem.mAddress == pvRealTimeData.rs485 && !isPlcData) {
                    plcItem.setOutputlv(pvRealTimeData.getOutputLevel());
                    plcItem.setPvPower(pvRealTimeData.getPvPower());
                    plcItem.setAlarm(pvRealTimeData.getAlarm());
                    plcItem.setOutputdianya(pvRealTimeData.getOutputVoltage());
                    plcItem.setOutputdianliu(pvRealTimeData.getOutputCurrent());
                    plcItem.setInputdianya(pvRealTimeData.getInputVoltage());
                    plcItem.setInputdianliu(pvRealTimeData.getInputCurrent());
                    plcItem.setWendu(pvRealTimeData.getTemperature());
                    plcItem.setStatu(pvRealTimeData.getStatus());
                    plcItem.setAllfadianliang(pvRealTimeData.getTotalEnergy());
                    isPlcData = true;
                }
            }
        }
        // Grouping after the merge follows the same slot rules as the no-readings branch, using a
        // freshly built slot list.
        ArrayList groupList2 = new ArrayList();
        position = 0;
        while (position < optimizerNum) {
            groupList2.add(new ArrayList());
            position++;
        }
        HashMap skuIdMap = new HashMap();
        for (OptimizerFileData.PLCItem item : plcList) {
            if (item.mID < 3) {
                Logger2.debug("PLCItemsParser", "OptimizerFileData mSN :" + item.mSN + "OptimizerFileData mVersionCode :" + item.mVersionCode);
            }
            ArrayList plcItems = (ArrayList) skuIdMap.get(Integer.valueOf(item.mID));
            if (plcItems == null) {
                plcItems = new ArrayList();
                plcItems.add(item);
                skuIdMap.put(Integer.valueOf(item.mID), plcItems);
            } else {
                plcItems.add(item);
            }
        }
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = toSortedMap(skuIdMap);
        if (sortMap == null || sortMap.isEmpty()) {
            return groupList2;
        }
        for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entry : sortMap.entrySet()) {
            if (((OptimizerFileData.PLCItem) ((ArrayList) entry.getValue()).get(0)).mID <= 3) {
                Collections.sort((List) entry.getValue(), new Comparator() {
                    @Override
                    public int compare(Object obj, Object obj1) {
                        return compareIndex((OptimizerFileData.PLCItem) obj, (OptimizerFileData.PLCItem) obj1);
                    }

                    public int compareIndex(OptimizerFileData.PLCItem left, OptimizerFileData.PLCItem right) {
                        return Integer.valueOf(left.mIndex).compareTo(Integer.valueOf(right.mIndex));
                    }
                });
                if (entry.getKey().intValue() <= optimizerNum) {
                    if (entry.getKey().intValue() > 0) {
                        groupList2.set(entry.getKey().intValue() - 1, entry.getValue());
                    }
                } else {
                    groupList2.add(entry.getValue());
                }
            }
        }
        return groupList2;
    }

    /**
     * Returns one flat list of items with mID of 3 or below, ordered by mID and then by mIndex. A
     * null or empty plcList gives an empty list.
     */
    public static ArrayList<OptimizerFileData.PLCItem> mergeAndSortPlcItems(ArrayList<PvRealTimeData> plcData, ArrayList<OptimizerFileData.PLCItem> plcList, boolean isDcData) {
        ArrayList<OptimizerFileData.PLCItem> mergeList = new ArrayList();
        if (plcList == null || plcList.size() == 0) {
            return mergeList;
        }
        if (plcData.size() == 0) {
            // With no live readings and isDcData set, each item is flagged as having PLC data and
            // takes its status from its own mOnline value.
            if (isDcData) {
                for (OptimizerFileData.PLCItem item : plcList) {
                    item.setPlcData(true);
                    item.setStatu(item.mOnline);
                }
            }
            HashMap<Integer, ArrayList<OptimizerFileData.PLCItem>> skuIdMap = new HashMap();
            for (OptimizerFileData.PLCItem item : plcList) {
                ArrayList<OptimizerFileData.PLCItem> plcItems = (ArrayList) skuIdMap.get(Integer.valueOf(item.mID));
                if (plcItems == null) {
                    plcItems = new ArrayList();
                    plcItems.add(item);
                    skuIdMap.put(Integer.valueOf(item.mID), plcItems);
                } else {
                    plcItems.add(item);
                }
            }
            // Clearing happens before the sorted buckets are appended, so the result holds only
            // the items added in the loop below.
            mergeList.clear();
            Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = toSortedMap(skuIdMap);
            if (sortMap == null || sortMap.isEmpty()) {
                return mergeList;
            }
            for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entry : sortMap.entrySet()) {
                Logger2.debug("PLCItemsParser", "skuIdMap.get(skuId):" + entry.getValue());
                ArrayList plcItems = entry.getValue();
                Collections.sort(plcItems, new PlcIndexComparator());
                Iterator it = plcItems.iterator();
                while (it.hasNext()) {
                    OptimizerFileData.PLCItem plcItem = (OptimizerFileData.PLCItem) it.next();
                    // The filter keeps every mID of 3 or below, including 0 and negative ids,
                    // which groupAndSortPlcItems drops.
                    if (plcItem.mID <= 3) {
                        Logger2.debug("PLCItemsParser", "OptimizerFileData.PLCItem3:" + plcItem.toString());
                        mergeList.add(plcItem);
                    }
                }
            }
            return mergeList;
        }
        // Copies the first reading whose rs485 equals each item's mAddress into that item, as in
        // groupAndSortPlcItems.
        for (OptimizerFileData.PLCItem plcItem : plcList) {
            boolean isPlcData = false;
            for (PvRealTimeData pvRealTimeData : plcData) {
                if (plcItem.mAddress == pvRealTimeData.rs485 && !isPlcData) {
                    plcItem.setOutputlv(pvRealTimeData.getOutputLevel());
                    plcItem.setPvPower(pvRealTimeData.getPvPower());
                    plcItem.setAlarm(pvRealTimeData.getAlarm());
                    plcItem.setOutputdianya(pvRealTimeData.getOutputVoltage());
                    plcItem.setOutputdianliu(pvRealTimeData.getOutputCurrent());
                    plcItem.setInputdianya(pvRealTimeData.getInputVoltage());
                    plcItem.setInputdianliu(pvRealTimeData.getInputCurrent());
                    plcItem.setWendu(pvRealTimeData.getTemperature());
                    plcItem.setStatu(pvRealTimeData.getStatus());
                    plcItem.setAllfadianliang(pvRealTimeData.getTotalEnergy());
                    isPlcData = true;
                }
            }
        }
        HashMap<Integer, ArrayList<OptimizerFileData.PLCItem>> skuIdMap = new HashMap();
        for (OptimizerFileData.PLCItem item : plcList) {
            ArrayList<OptimizerFileData.PLCItem> plcItems = (ArrayList) skuIdMap.get(Integer.valueOf(item.mID));
            if (plcItems == null) {
                plcItems = new ArrayList();
                plcItems.add(item);
                skuIdMap.put(Integer.valueOf(item.mID), plcItems);
            } else {
                plcItems.add(item);
            }
        }
        mergeList.clear();
        Map<Integer, ArrayList<OptimizerFileData.PLCItem>> sortMap = toSortedMap(skuIdMap);
        // This branch returns null where the other early exits return an empty list, so callers
        // handling this method's result must allow for both.
        if (sortMap == null || sortMap.isEmpty()) {
            return null;
        }
        for (Map.Entry<Integer, ArrayList<OptimizerFileData.PLCItem>> entry : sortMap.entrySet()) {
            Logger2.debug("PLCItemsParser", "skuIdMap.get(skuId):" + entry.getValue());
            ArrayList plcItems = entry.getValue();
            // Sorting by mIndex within each mID bucket, with the buckets visited in ascending key
            // order, gives the flat list its mID-then-mIndex order.
            Collections.sort(plcItems, new PlcIndexComparator());
            Iterator it = plcItems.iterator();
            while (it.hasNext()) {
                OptimizerFileData.PLCItem optimizerFileData = (OptimizerFileData.PLCItem) it.next();
                if (optimizerFileData.mID <= 3) {
                    Logger2.debug("PLCItemsParser", "OptimizerFileData.PLCItem3:" + optimizerFileData.toString());
                    mergeList.add(optimizerFileData);
                }
            }
        }
        return mergeList;
    }
}
