/*
 * Loads signal definitions, either for a panel's signal group or by signal id, and works out which
 * to show. It filters them with the expressions attached to each signal, evaluated against the
 * current values of the signals those expressions refer to, and delivers the result to a
 * SignalListener. It also writes signals after checking their set expressions. A read runs as a
 * chain of callbacks. Default-value expressions (type 0) filter the list first, then unit-name
 * expressions (type 1). Limit and range expressions then rewrite each remaining item, and the
 * values are read last. Group lists and related-signal definitions live in static caches, while
 * the parsed-expression maps, the active/inactive maps and the filter flag are instance state
 * shared by one request's callbacks.
 */
package com.huawei.sigexpr;

import android.content.Context;
import android.os.Handler;

import com.huawei.util.log.Logger2;
import com.huawei.app.config.AppConfig;
import com.huawei.property.ParameterItem;
import com.huawei.property.ParameterListener;
import com.huawei.register.client.RegisterClient;
import com.huawei.diagnose.signal.SignalMapListener;
import com.huawei.diagnose.signal.SignalListener;
import com.huawei.diagnose.signal.NumberFormatter;
import com.huawei.diagnose.signal.SignalDao;
import com.huawei.diagnose.signal.SignalModel;
import com.huawei.app.core.protocol.modbus.ModbusProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getInstance hands out one shared instance; its instance maps are rebuilt per request and read
 * again inside the RegisterClient callbacks of that request.
 */
public class SignalDisplayManager extends SignalModel {
    /**
     * Created lazily by getInstance while holding the class lock.
     */
    private static SignalDisplayManager m_displayMgr;

    private static int m_nSetByExpressionTimes;

    private static int m_nGetDisplayTimes;

    /**
     * The AppConfig.getFirstValue() that the group lists in m_signalItemMap were loaded for;
     * queryDisplayList replaces it and clears that cache whenever the value differs.
     */
    private static String m_curSiteId = "";

    /**
     * Set by dispatchSignals when only the active signals are read; the next readSigValues
     * callback or checkSigList clears it and merges the inactive signals back in.
     */
    private static boolean m_bFilterDisplay;

    /**
     * Transport handed to every RegisterClient built here; setConfig supplies it.
     */
    private static ModbusProtocol sigConfig;

    /**
     * Group lists from the database, keyed "panelId.address.groupId" (panel 1, address 3, group 7
     * give "1.3.7"); static, so every instance shares it.
     */
    private static Map<String, List<ParameterItem>> m_signalItemMap =
            new HashMap<String, List<ParameterItem>>();

    /**
     * Related-signal definitions keyed "register.id"; filled by cacheRelatedSignals and read by
     * queryRelatedSignalsCached.
     */
    private static Map<String, ParameterItem> m_relatedMap =
            new HashMap<String, ParameterItem>();

    private String m_logTag = "param setting";

    /**
     * Context given to each SignalDao; set by init.
     */
    private Context m_context = null;

    /**
     * Handler bound to each RegisterClient and to the listeners created here; set by init.
     */
    private Handler m_handler = null;

    /**
     * Kept signals whose access is not 0, keyed by their position in the list given to
     * filterSigList, so deliverSortedSigs can restore that order.
     */
    private Map<Integer, ParameterItem> m_activePrimarySigs =
            new HashMap<Integer, ParameterItem>();

    /**
     * Kept signals with access 0, keyed the same way; these are delivered without reading them
     * from the device.
     */
    private Map<Integer, ParameterItem> m_inactivePrimarySigs =
            new HashMap<Integer, ParameterItem>();

    /**
     * Re-pointed at m_inactivePrimarySigs by clearSigMaps, filterSigList and getGroupContent, so
     * it holds the inactive signals that readSigValues merges back in.
     */
    private Map<Integer, ParameterItem> m_isolatedSigs = null;

    /**
     * For each item key (flag then property id), the [min, max] expression pairs of its limit
     * ranges, in range order.
     */
    private Map<String, List<String[]>> limitExpMap =
            new HashMap<String, List<String[]>>();

    /**
     * Same keys and order as limitExpMap; holds each range's opening and closing bracket
     * characters so the rebuilt limit keeps them.
     */
    private Map<String, List<String[]>> limitBorderExpMap =
            new HashMap<String, List<String[]>>();

    /**
     * For each item key, a map from enum value to the expression that decides whether that option
     * is shown.
     */
    private Map<String, Map<String, String>> enumExpMap =
            new HashMap<String, Map<String, String>>();

    /**
     * Returns the signal display manager instance.
     * 
     * @return a signal display manager instance
     */
    public static synchronized SignalDisplayManager getInstance() {
        if (null == m_displayMgr) {
            m_displayMgr = new SignalDisplayManager();
        }
        return m_displayMgr;
    }

    // Delivers the signals of the map ordered by their keys.
    private void deliverSortedSigs(Map<Integer, ParameterItem> map,
            SignalListener signalListener) {
        // Integer keys sort numerically, which gives the positions filterSigList assigned.
        Object[] keyIndex = map.keySet().toArray();
        Arrays.sort(keyIndex);
        // With keys 4, 0 and 2 the list holds the items of keys 0, 2 and 4, in that order.
        List<ParameterItem> displayList = new ArrayList<ParameterItem>();
        for (int i = 0; i < keyIndex.length; i++) {
            displayList.add(map.get(keyIndex[i]));
        }
        Logger2.info("", "delegate sig value");
        signalListener.onBaseSigs(displayList);
    }

    /**
     * Gives the listener a new empty list, so a request with nothing to read still gets an answer.
     */
    private void deliverEmptySigs(SignalListener signalListener) {
        List<ParameterItem> list = new ArrayList<ParameterItem>();
        signalListener.onBaseSigs(list);
    }

    // Returns true when the list has signals to read; otherwise answers the listener itself.
    private boolean checkSigList(List<ParameterItem> list,
            SignalListener signalListener) {
        // A null list is answered with an empty list and no device read.
        if (list == null) {
            Logger2.debug("", "display list is null");
            deliverEmptySigs(signalListener);
            return false;
        }
        if (list.size() == 0) {
            // With the filter flag set, an empty list means there were no active signals to read,
            // so only the inactive ones are delivered, in order; the flag is cleared so later
            // reads are unaffected.
            if (!m_bFilterDisplay) {
                deliverEmptySigs(signalListener);
            } else {
                m_bFilterDisplay = false;
                deliverSortedSigs(m_isolatedSigs, signalListener);
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the list from the device at the address and passes the read values to onBaseSigs,
     * unless a filtered display needs the inactive signals merged back in.
     */
    private void readSigValues(int address, List<ParameterItem> list,
            final SignalListener signalListener) {
        if (!checkSigList(list, signalListener)) {
            return;
        }
        // A new client per read, bound to m_handler, delivers its result through the callback
        // below.
        RegisterClient registerRef = new RegisterClient(m_handler);
        registerRef.setTransport(sigConfig);
        registerRef.readRegisters(address, list, new ParameterListener.ListCallback(m_handler) {
            @Override
            public void onResult(List<ParameterItem> valueList) {
                // Inactive signals plus the filter flag mean this read covered only the active
                // signals of the display list.
                if (m_isolatedSigs != null && m_isolatedSigs.size() != 0) {
                    if (!m_bFilterDisplay) {
                        Logger2.info("", "delegate sig value");
                        signalListener.onBaseSigs(valueList);
                        return;
                    }
                    // Cleared before delivering, so later reads deliver their plain values.
                    m_bFilterDisplay = false;
                    try {
                        // Both maps are keyed by list position, and each position sits in exactly
                        // one of them, so after the merge deliverSortedSigs yields the whole
                        // display list in its original order.
                        m_activePrimarySigs.putAll(m_isolatedSigs);
                        deliverSortedSigs(m_activePrimarySigs, signalListener);
                    } catch (Exception e) {
                        Logger2.debug("", e.getMessage());
                        signalListener.onBaseSigs(valueList);
                    }
                    return;
                }
                Logger2.info("", "delegate sig value");
                signalListener.onBaseSigs(valueList);
            }
        });
    }

    /**
     * Gathers the non-null value (set) expressions in list order; filterBySetExpression depends on
     * this order to pair results with items.
     */
    private List<String> collectExpressions(int type,
            List<ParameterItem> list) {
        List<String> nameList = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            String nameListTmp = null;
            if ((nameListTmp = list.get(i).getValue()) != null) {
                nameList.add(nameListTmp);
            }
        }
        return nameList;
    }

    /**
     * Indexes the items by property id; when two items share an id, the later one wins.
     */
    private Map<Integer, ParameterItem> indexById(
            List<ParameterItem> baseList) {
        Map<Integer, ParameterItem> all =
                new HashMap<Integer, ParameterItem>();
        for (int i = 0; i < baseList.size(); i++) {
            all.put(baseList.get(i).getPropertyId(), baseList.get(i));
        }
        return all;
    }

    /**
     * Writes the list and answers with the written items keyed by property id, or with an empty
     * map when the list is empty or the write returns null.
     */
    private void setSignalValues(int address, List<ParameterItem> list,
            final SignalMapListener setListener) {
        if (isNullOrEmpty(list)) {
            setListener.onSigMap(new HashMap<Integer, ParameterItem>());
            return;
        }
        RegisterClient registerRef = new RegisterClient(m_handler);
        registerRef.setTransport(sigConfig);
        registerRef.writeRegisters(address, list, new ParameterListener.ListCallback(m_handler) {
            @Override
            public void onResult(List<ParameterItem> valueList) {
                if (valueList == null) {
                    Logger2.debug("", "set sig value callback is null");
                    Map<Integer, ParameterItem> emptyMap =
                            new HashMap<Integer, ParameterItem>();
                    setListener.onSigMap(emptyMap);
                    return;
                }
                Map<Integer, ParameterItem> valueMap = indexById(valueList);
                setListener.onSigMap(valueMap);
            }
        });
    }

    // Keeps the signals whose set expression does not evaluate to "0".
    private List<ParameterItem> filterBySetExpression(
            List<ParameterItem> list, List<String> nameList,
            List<ParameterItem> valueList) {
        // Results are matched in order to the items of list that have a non-null value expression.
        List<String> results = ExpressionParser.evaluateAll(nameList, valueList);
        List<ParameterItem> settableList = new ArrayList<ParameterItem>();
        int j = 0;
        for (int i = 0; i < list.size(); i++) {
            // An item without a value expression has nothing that blocks it.
            if (list.get(i).getValue() == null) {
                settableList.add(list.get(i));
                continue;
            }
            // If there are fewer results than expressions, the remaining items are dropped.
            if (j >= results.size()) {
                break;
            }
            // With items A (expression), B (none) and C (expression) and results ["1","0"], A and
            // B are kept and C is dropped; any result other than "0" lets its item through.
            if (results.get(j++).equals("0")) {
                Logger2.info("", "cannot set signal: "
                        + list.get(i).getPropertyId() + "."
                        + list.get(i).getFlag());
            } else {
                settableList.add(list.get(i));
            }
        }
        return settableList;
    }

    /**
     * Reads the signals the set expressions refer to, evaluates the expressions, and writes the
     * items that pass; it returns 0 at once and reports the outcome through setListener.
     */
    private int setRelatedSignals(final int address,
            List<ParameterItem> relatedList, final List<String> nameList,
            final List<ParameterItem> list,
            final SignalMapListener setListener) {
        Map<Integer, List<ParameterItem>> map = splitByAccess(relatedList);
        // Signals with access 2 are reported through onSigList and joined to the read values
        // without a device read.
        final List<ParameterItem> localSigs = map.get(2);
        if (!isNullOrEmpty(localSigs)) {
            setListener.onSigList(localSigs);
        }
        readSigValues(address, map.get(Integer.valueOf(1)),
                new SignalListener(m_handler) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> valueList) {
                        valueList.addAll(localSigs);
                        List<ParameterItem> settableList =
                                filterBySetExpression(list, nameList, valueList);
                        if (settableList.size() == 0) {
                            Logger2.debug("",
                                    "the expression does not pass and cannot be set");
                            Map<Integer, ParameterItem> emptyMap =
                                    new HashMap<Integer, ParameterItem>();
                            setListener.onSigMap(emptyMap);
                            return;
                        }
                        // Writes the original items that passed, not the related signals that were
                        // read.
                        setSignalValues(address, settableList, setListener);
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> list) {
                    }
                });
        return 0;
    }

    /**
     * Sets the signals of the list, checked against their set expressions.
     * 
     * @param panelId panel id
     * @param address device address
     * @param list signals to set
     * @param setListener receives the set result
     * @return 0
     */
    public synchronized int setByExpression(int panelId, int address,
            List<ParameterItem> list, SignalMapListener setListener) {
        List<String> nameList = collectExpressions(4, list);
        List<Operand> set = ExpressionParser.getSignatures(nameList);
        // When getSignatures gives null nothing is evaluated, and the items whose access is not 2
        // are written directly.
        if (set == null) {
            setSignalValues(address, splitByAccess(list).get(Integer.valueOf(1)),
                    setListener);
            return 0;
        }
        // panelId serves as the register for the related-signal cache key and for the database
        // lookup.
        return setRelatedSignals(address, queryRelatedSignalsCached(panelId, set,
                NumberFormatter.TableType.SET_SIG_TABLE), nameList, list,
                setListener);
    }

    public static void setConfig(ModbusProtocol protocol) {
        sigConfig = protocol;
    }

    /**
     * Initializes the signal manager.
     * 
     * @param context context
     * @param handlerNet handler
     * @return 0
     */
    public synchronized int init(Context context, Handler handlerNet) {
        // Must run before any query or write, since SignalDao needs the context and RegisterClient
        // needs the handler.
        m_context = context;
        m_handler = handlerNet;
        return 0;
    }

    /**
     * Appends the pair to the key's list, creating the list on first use.
     */
    private void putExpPair(String szKey, Map<String, List<String[]>> map,
            String first, String second) {
        List<String[]> tmp = map.get(szKey);
        if (tmp == null) {
            tmp = new ArrayList<String[]>();
        }
        tmp.add(new String[] { first, second });
        map.put(szKey, tmp);
    }

    // A limit expression is a "U"-separated list of ranges such as [min,max).
    private void parseLimitExpression(ParameterItem item, String szExp,
            List<String> nameList) {
        // "[0,10)U(20,30]" splits into "[0,10)" and "(20,30]"; the first gives min "0", max "10"
        // and borders "[" and ")". Both bound expressions go into nameList so the signals they use
        // get queried.
        String[] arrays = szExp.split("U");
        for (int z = 0; z < arrays.length; z++) {
            String[] arrays1 = arrays[z].split(",");
            String x = arrays1[0].substring(1);
            String y = arrays1[1].substring(0, arrays1[1].length() - 1);

            nameList.add(x);
            nameList.add(y);

            // Key is flag then property id as text, e.g. flag 1 and id 23 give "123";
            // applyExpressions builds the same key to find these entries.
            String szKey = String.valueOf(item.getFlag())
                    + String.valueOf(item.getPropertyId());
            putExpPair(szKey, limitExpMap, x, y);
            putExpPair(szKey, limitBorderExpMap, arrays1[0].substring(0, 1),
                    arrays1[1].substring(arrays1[1].length() - 1,
                            arrays1[1].length()));
        }
    }

    // An enum expression is a "/"-separated list of entries such as [value:expression].
    private void parseEnumExpression(ParameterItem item, String szExp,
            List<String> nameList) {
        // "[1:E1]/[2:E2]" gives the entries "1:E1" and "2:E2"; the outer brackets are cut off, and
        // value "1" then maps to expression "E1".
        String[] arrays = szExp.split("/");
        // split drops trailing empty strings, so a text made only of "/" gives no entries and
        // leaves the map unchanged.
        if (arrays.length == 0) {
            return;
        }
        String szKey = String.valueOf(item.getFlag())
                + String.valueOf(item.getPropertyId());
        // The key's existing map is extended, so repeated calls for one item merge their entries.
        Map<String, String> tmp = enumExpMap.get(szKey);
        if (tmp == null) {
            tmp = new HashMap<String, String>();
        }

        for (int z = 0; z < arrays.length; z++) {
            String tmpEnum = arrays[z].substring(1, arrays[z].length() - 1);
            // An entry without a colon is logged and skipped; for an entry with more, only the
            // first two parts are used.
            if (tmpEnum.split(":").length < 2) {
                Logger2.debug("", "db enum exp config error."
                        + item.getPropertyId());
            } else {
                nameList.add(tmpEnum.split(":")[1]);
                tmp.put(tmpEnum.split(":")[0], tmpEnum.split(":")[1]);
            }
        }
        enumExpMap.put(szKey, tmp);
    }

    /**
     * Null or empty expressions are skipped, so a type's list exists only when at least one item
     * has such an expression.
     */
    private void addExpression(ParameterItem item, int type, String szExp,
            Map<Integer, List<String>> map) {
        if (szExp != null && !szExp.equals("")) {
            List<String> nameList = map.get(type);
            if (nameList == null) {
                nameList = new ArrayList<String>();
                map.put(type, nameList);
            }
            // Limit (2) and range (3) expressions are parsed into the per-item maps and only their
            // parts are collected; other types add the whole string.
            if (2 == type) {
                parseLimitExpression(item, szExp, nameList);
            } else if (3 == type) {
                parseEnumExpression(item, szExp, nameList);
            } else {
                nameList.add(szExp);
            }
        }
    }

    private Map<Integer, List<String>> collectGroupExpressions(
            List<ParameterItem> list) {
        HashMap<Integer, List<String>> map = new HashMap<Integer, List<String>>();
        for (int i = 0; i < list.size(); i++) {
            ParameterItem item = list.get(i);
            // Type numbers match getExpression: 0 default value, 1 unit name, 2 limit, 3 range.
            addExpression(item, 0, item.getDefaultValue(), map);
            addExpression(item, 1, item.getUnitName(), map);
            addExpression(item, 2, item.getLimitExpr(), map);
            addExpression(item, 3, item.getRange(), map);
        }
        return map;
    }

    /**
     * Gives null when getSignatures finds nothing to resolve; otherwise gives the definitions of
     * the referenced signals, cached or queried.
     */
    private List<ParameterItem> queryRelatedSigs(int register,
            List<String> nameList, NumberFormatter.TableType infoTable) {
        List<Operand> set = ExpressionParser.getSignatures(nameList);
        if (set == null) {
            return null;
        }
        return queryRelatedSignalsCached(register, set, infoTable);
    }

    // Maps each expression type to the signals its expressions refer to.
    private Map<Integer, List<ParameterItem>> getGroups(int register,
            List<ParameterItem> list, NumberFormatter.TableType infoTable) {
        // Cleared first, because applyExpressions reads these maps for the list of the current
        // request only.
        limitExpMap.clear();
        limitBorderExpMap.clear();
        enumExpMap.clear();
        Map<Integer, List<String>> expMap = collectGroupExpressions(list);
        Map<Integer, List<ParameterItem>> primaryParamMap =
                new HashMap<Integer, List<ParameterItem>>();
        // A type with no expressions or no related signals gets no key; queryGroups and
        // mergeRangeSigs treat a missing key as nothing to read.
        for (int i = 0; i < 5; i++) {
            List<String> nameList = expMap.get(i);
            if (nameList != null) {
                List<ParameterItem> relatedList =
                        queryRelatedSigs(register, nameList, infoTable);
                if (!isNullOrEmpty(relatedList)) {
                    primaryParamMap.put(i, relatedList);
                }
            }
        }
        return primaryParamMap;
    }

    /**
     * Filters the list with the expressions of the given type, then moves on: after type 0 the
     * type 1 pass runs on the survivors, after type 1 the limit and range stage, so the
     * active/inactive maps end up reflecting the type 1 pass.
     */
    private void filterGroup(int address, List<ParameterItem> list,
            Map<Integer, List<ParameterItem>> groups, int type,
            List<ParameterItem> valueList, SignalListener signalListener) {
        List<ParameterItem> filteredList = filterSigList(list, valueList, type);
        if (type == 0) {
            queryGroups(address, filteredList, groups, 1, signalListener);
            return;
        }
        queryRangeGroups(address, filteredList, groups, signalListener);
    }

    // Splits the signals into those with access type 2 (key 2) and all others (key 1).
    private Map<Integer, List<ParameterItem>> splitByAccess(
            List<ParameterItem> list) {
        Map<Integer, List<ParameterItem>> map =
                new HashMap<Integer, List<ParameterItem>>();
        map.put(2, new ArrayList<ParameterItem>());
        map.put(1, new ArrayList<ParameterItem>());
        for (int i = 0; i < list.size(); i++) {
            if (2 == list.get(i).getAccess()) {
                map.get(2).add(list.get(i));
            } else {
                map.get(1).add(list.get(i));
            }
        }
        return map;
    }

    /**
     * Runs the filter pass for one expression type; when that type has no related signals,
     * filtering runs at once with a null base list.
     */
    private void queryGroups(final int address, final List<ParameterItem> list,
            final Map<Integer, List<ParameterItem>> groups, final int type,
            final SignalListener signalListener) {
        Logger2.info("", "get exp" + type);
        List<ParameterItem> relatedList = groups.get(type);
        if (relatedList == null) {
            filterGroup(address, list, groups, type, null, signalListener);
            return;
        }
        Map<Integer, List<ParameterItem>> map = splitByAccess(relatedList);
        final List<ParameterItem> localSigs = map.get(2);
        if (!isNullOrEmpty(localSigs)) {
            // Signals with access 2 are reported through onSetSigs and joined to the read values
            // without a device read.
            signalListener.onSetSigs(localSigs);
        }
        readSigValues(address, map.get(Integer.valueOf(1)),
                new SignalListener(m_handler) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> valueList) {
                        Logger2.info("", "recv exp" + type);
                        // The read values plus the access-2 signals form the base list the
                        // expressions are evaluated against.
                        valueList.addAll(localSigs);
                        filterGroup(address, list, groups, type, valueList,
                                signalListener);
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> list) {
                    }
                });
    }

    /**
     * Builds new ParameterItem objects from the given ones, in the same order.
     */
    private List<ParameterItem> copyList(List<ParameterItem> list) {
        List<ParameterItem> newList = new ArrayList<ParameterItem>();
        for (int i = 0; i < list.size(); i++) {
            newList.add(new ParameterItem(list.get(i)));
        }
        return newList;
    }

    private List<ParameterItem> queryDisplayList(int panelId, int address,
            int groupId) {

        // The group cache belongs to one AppConfig.getFirstValue(); a change of that value drops
        // every entry. The value may be null (nothing sets it), so the compare is null-safe.
        if (!java.util.Objects.equals(m_curSiteId, AppConfig.getFirstValue())) {
            m_curSiteId = AppConfig.getFirstValue();
            m_signalItemMap.clear();
        }

        // Panel 1, address 3 and group 7 give the key "1.3.7".
        String key = String.valueOf(panelId) + "." + String.valueOf(address)
                + "." + String.valueOf(groupId);
        List<ParameterItem> litsList = m_signalItemMap.get(key);
        if (litsList != null) {
            // New objects are handed out, so the setLimitExpr and setOptions calls in
            // applyExpressions leave the cached items unchanged.
            return copyList(litsList);
        }

        SignalDao dao = new SignalDao(m_context);
        List<ParameterItem> list = dao.querySigsByGroup(panelId, groupId);
        // A failed query is not cached, so the next call queries again.
        if (list == null) {
            Logger2.info(m_logTag, "query result is null :" + panelId + ":"
                    + groupId);
            return null;
        }
        m_signalItemMap.put(key, list);

        return copyList(list);
    }

    /**
     * An empty list is answered with an empty list; otherwise the expressions are grouped by type
     * and the chain starts with the type 0 pass, returning 0 before any callback has run.
     */
    private int processSigList(int panelId, int address,
            List<ParameterItem> list, NumberFormatter.TableType infoTable,
            SignalListener signalListener) {
        if (list.size() == 0) {
            Logger2.info("", "query signal list null.");
            deliverEmptySigs(signalListener);
            return 0;
        }
        queryGroups(address, list, getGroups(panelId, list, infoTable), 0,
                signalListener);
        return 0;
    }

    /**
     * Empties both maps and points m_isolatedSigs at the inactive map again.
     */
    private void clearSigMaps() {
        m_activePrimarySigs.clear();
        m_inactivePrimarySigs.clear();
        m_isolatedSigs = m_inactivePrimarySigs;
    }

    /**
     * Queries the display list of a signal group and delivers its signals.
     * 
     * @param panelId panel id
     * @param address device address
     * @param groupId group id
     * @param signalListener signal listener
     * @return 0 on success, 199427 when the display list cannot be queried
     */
    public synchronized int getDisplayList(int panelId, int address,
            int groupId, SignalListener signalListener) {
        Logger2.info("", "get display list. " + panelId + "." + address
                + "." + groupId);
        clearSigMaps();
        List<ParameterItem> list = queryDisplayList(panelId, address, groupId);
        if (list == null) {
            Logger2.debug("", "query display list error.");
            // A failed query returns 199427 and the listener is not called.
            return 199427;
        }
        return processSigList(panelId, address, list,
                NumberFormatter.TableType.SET_SIG_TABLE, signalListener);
    }

    /**
     * Queries the signals with the given ids and delivers them.
     * 
     * @param panelId panel id
     * @param address device address
     * @param sigIds signal ids
     * @param signalListener signal listener
     * @return 0 on success, 199427 when the signals cannot be queried
     */
    public synchronized int getSignalList(int panelId, int address,
            List<Integer> sigIds, SignalListener signalListener) {
        Logger2.info("", "get signal list. " + panelId + "." + address);
        // Signals are looked up directly from BASE_SIG_TABLE, without the group cache.
        List<ParameterItem> list = new SignalDao(m_context).querySigsByIds(
                panelId, sigIds, NumberFormatter.TableType.BASE_SIG_TABLE);
        if (list == null) {
            Logger2.debug("", "query sig id error.");
            return 199427;
        }
        return processSigList(panelId, address, list,
                NumberFormatter.TableType.BASE_SIG_TABLE, signalListener);
    }

    /**
     * Maps 0 to 4 to the default value, unit name, limit, range and value expressions; any other
     * type gives "".
     */
    private String getExpression(int type, ParameterItem param) {
        String szExp = "";

        switch (type) {
        case 0:
            szExp = param.getDefaultValue();
            break;
        case 1:
            szExp = param.getUnitName();
            break;
        case 2:
            szExp = param.getLimitExpr();
            break;
        case 3:
            szExp = param.getRange();
            break;
        case 4:
            szExp = param.getValue();
            break;
        default:
            break;
        }

        return szExp;
    }

    // 3: deliver the list as it is, 4: read all its values, 5: read only the active signals.
    private int getGroupContent(List<ParameterItem> list) {
        // Every kept item has access 0, which includes an empty list with both maps empty, so
        // nothing needs reading.
        if (list.size() == m_inactivePrimarySigs.size()) {
            return 3;
        }
        // No inactive items, so the whole list is read.
        if (m_inactivePrimarySigs.size() == 0) {
            return 4;
        }
        // A mix: a list of 5 with 2 inactive items gives 5, and only the 3 active ones are read.
        m_isolatedSigs = m_inactivePrimarySigs;
        return 5;
    }

    private boolean isNullOrEmpty(List<ParameterItem> list) {
        return list == null || list.size() == 0;
    }

    /**
     * Rebuilds the limit text from evaluated bounds: the pair ["A","B"] with borders "[" and ")"
     * gives "[" + formatted A + "," + formatted B + ")", and ranges are joined by "U". borders
     * must match expList in size and order, which parseLimitExpression ensures by filling both
     * together.
     */
    private String buildLimitExpression(List<String[]> expList,
            List<String[]> borders, List<ParameterItem> baseSigList, int scale) {
        String expTmp = "";
        for (int k = 0; k < expList.size(); k++) {
            if (k >= 1) {
                expTmp = expTmp + "U";
            }
            String minVal = ExpressionParser.evaluate(expList.get(k)[0],
                    baseSigList);
            String maxVal = ExpressionParser.evaluate(expList.get(k)[1],
                    baseSigList);
            expTmp = expTmp + borders.get(k)[0]
                    + NumberFormatter.formatNumber(minVal, scale) + ","
                    + NumberFormatter.formatNumber(maxVal, scale)
                    + borders.get(k)[1];
        }
        return expTmp;
    }

    /**
     * 3 delivers the items as they are, 4 reads the whole list, and any other value reads only the
     * active signals so that readSigValues can merge the inactive ones back in.
     */
    private void dispatchSignals(int infoList, int address,
            List<ParameterItem> list, SignalListener signalListener) {
        if (3 == infoList) {
            signalListener.onBaseSigs(list);
        } else if (4 == infoList) {
            readSigValues(address, list, signalListener);
        } else {
            // Set before the read so the callback, or checkSigList for an empty list, knows to
            // merge.
            m_bFilterDisplay = true;
            Collection<ParameterItem> mapActive = m_activePrimarySigs.values();
            readSigValues(address, new ArrayList<ParameterItem>(mapActive),
                    signalListener);
        }
    }

    /**
     * An item without parsed limit ranges keeps its limit expression as it is.
     */
    private void applyLimitExpression(String szKey, ParameterItem item,
            List<ParameterItem> baseSigList) {
        List<String[]> expList = limitExpMap.get(szKey);
        if (expList == null) {
            return;
        }
        item.setLimitExpr(buildLimitExpression(expList,
                limitBorderExpMap.get(szKey), baseSigList, item.getScale()));
    }

    // Keeps the enum options without an expression or whose expression evaluates to "1".
    private void applyEnumExpression(String szKey, ParameterItem item,
            List<ParameterItem> baseSigList) {
        // An item without enum expressions keeps its options as they are.
        Map<String, String> enumExp = enumExpMap.get(szKey);
        if (enumExp == null) {
            return;
        }
        List<String> ranges = new ArrayList<String>();
        List<ParameterItem.OptionItem> enumList = item.parseOptions();
        for (int j = 0; j < enumList.size(); j++) {
            String szNum = enumList.get(j).getValue();
            // With options 1 and 2 and an expression only for "2", option 1 is always kept and
            // option 2 only when its expression gives "1".
            if (enumExp.get(szNum) == null) {
                ranges.add("[" + enumList.get(j).getName() + "="
                        + enumList.get(j).getValue() + "]");
            } else if ("1".equals(ExpressionParser.evaluate(
                    enumExp.get(szNum), baseSigList))) {
                ranges.add("[" + enumList.get(j).getName() + "="
                        + enumList.get(j).getValue() + "]");
            }
        }
        // The options are replaced by the kept entries, rebuilt as "[name=value]".
        item.setOptions(ranges.toArray(new String[0]));
    }

    /**
     * Joins the limit and enum related signals into one list; a signal used by both appears twice.
     */
    private List<ParameterItem> mergeRangeSigs(
            Map<Integer, List<ParameterItem>> groups) {
        List<ParameterItem> limitSigs = groups.get(2);
        List<ParameterItem> enumSigs = groups.get(3);
        List<ParameterItem> rangeSigs = new ArrayList<ParameterItem>();
        if (!isNullOrEmpty(limitSigs)) {
            rangeSigs.addAll(limitSigs);
        }
        if (!isNullOrEmpty(enumSigs)) {
            rangeSigs.addAll(enumSigs);
        }
        return rangeSigs;
    }

    /**
     * Rewrites each item's limits and enum options from the base values, then chooses how to
     * deliver the list; the items changed here are the copies from queryDisplayList or fresh query
     * results.
     */
    private void applyExpressions(int address, List<ParameterItem> baseSigList,
            List<ParameterItem> list, SignalListener signalListener) {
        for (int i = 0; i < list.size(); i++) {
            String szKey = String.valueOf(list.get(i).getFlag())
                    + String.valueOf(list.get(i).getPropertyId());
            applyLimitExpression(szKey, list.get(i), baseSigList);
            applyEnumExpression(szKey, list.get(i), baseSigList);
        }
        dispatchSignals(getGroupContent(list), address, list, signalListener);
    }

    private void queryRangeGroups(final int address,
            final List<ParameterItem> list,
            Map<Integer, List<ParameterItem>> groups,
            final SignalListener signalListener) {
        List<ParameterItem> rangeSigs = mergeRangeSigs(groups);
        if (isNullOrEmpty(rangeSigs)) {
            // With no limit or enum signals, the items are delivered without being rewritten.
            int tempCounter = getGroupContent(list);
            Logger2.info("", "group content: " + tempCounter);
            dispatchSignals(tempCounter, address, list, signalListener);
            return;
        }
        Map<Integer, List<ParameterItem>> map = splitByAccess(rangeSigs);
        final List<ParameterItem> localSigs = map.get(2);
        if (!isNullOrEmpty(localSigs)) {
            signalListener.onSetSigs(localSigs);
        }
        readSigValues(address, map.get(Integer.valueOf(1)),
                new SignalListener(m_handler) {
                    @Override
                    public void onBaseSigs(List<ParameterItem> valueList) {
                        Logger2.info("", "recv range exp");
                        valueList.addAll(localSigs);
                        applyExpressions(address, valueList, list,
                                signalListener);
                    }

                    @Override
                    public void onSetSigs(List<ParameterItem> list) {
                    }
                });
    }

    /**
     * Serves cached definitions first and queries only the missing ids; the result holds the
     * cached items, followed by the queried ones.
     */
    private List<ParameterItem> queryRelatedSignalsCached(int register,
            List<Operand> sigMap, NumberFormatter.TableType infoTable) {
        if (null == sigMap) {
            Logger2.debug("", "related sig list is null");
            return null;
        }

        String key = "";
        ParameterItem param = null;

        List<ParameterItem> infoList =
                new ArrayList<ParameterItem>();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < sigMap.size(); i++) {
            // Key is register then id as one string, e.g. register 5 and id 12 give "5.12". Lookups
            // use the operand's getSignatureId while cacheRelatedSignals stores by getPropertyId, so
            // both must carry the same signal id.
            key = String.valueOf(register) + "."
                    + String.valueOf(sigMap.get(i).getSignatureId());

            param = m_relatedMap.get(key);
            if (param == null) {
                ids.add(Integer.valueOf(sigMap.get(i).getSignatureId()));
            } else {
                infoList.add(new ParameterItem(m_relatedMap.get(key)));
            }
        }
        // Every id was cached, so the database is not queried.
        if (ids.size() == 0) {
            return infoList;
        }

        SignalDao dao = new SignalDao(m_context);
        List<ParameterItem> list =
                dao.querySigsByIds(register, ids, infoTable);
        // If the query fails, only the cached part is returned and the missing ids stay uncached,
        // so they are tried again next time.
        if (list == null) {
            Logger2.info("", "query result is null. " + register + ". "
                    + ids.toString());
            return infoList;
        }

        // Stores the queried definitions so later calls with the same register and id skip the
        // database.
        cacheRelatedSignals(register, list);

        infoList.addAll(list);
        return infoList;
    }

    /**
     * Stores a new ParameterItem for each signal under "register.propertyId", replacing any
     * earlier entry.
     */
    private void cacheRelatedSignals(int register,
            List<ParameterItem> sigList) {

        String key = "";
        ParameterItem param = null;
        for (int i = 0; i < sigList.size(); i++) {
            key = String.valueOf(register) + "."
                    + String.valueOf(sigList.get(i).getPropertyId());

            param = new ParameterItem(sigList.get(i));
            m_relatedMap.put(key, param);
        }
    }

    // Keeps the signals whose expression of the given type evaluates to "1" and sorts them
    // into active and inactive maps by access type.
    private List<ParameterItem> filterSigList(
            List<ParameterItem> paramGroupList,
            List<ParameterItem> baseSigList, int nSelType) {

        String szRet = "";

        List<ParameterItem> paramList = new ArrayList<ParameterItem>();
        // Rebuilt on each pass so the maps hold only this pass's survivors; m_isolatedSigs is
        // re-pointed at the inactive map.
        m_activePrimarySigs.clear();
        m_inactivePrimarySigs.clear();
        m_isolatedSigs = m_inactivePrimarySigs;

        for (int i = 0; i < paramGroupList.size(); i++) {
            ParameterItem param = paramGroupList.get(i);
            String szExp = getExpression(nSelType, param);

            // baseSigList is null when this type had no related signals.
            szRet = ExpressionParser.evaluate(szExp, baseSigList);
            if (szRet.equals("1")) {
                paramList.add(paramGroupList.get(i));
                // Keys are positions in paramGroupList, not in paramList, so gaps from dropped
                // items, e.g. keys 0, 2 and 3, still sort into the original order.
                if (param.getAccess() != 0) {
                    m_activePrimarySigs.put(i, param);
                } else {
                    m_inactivePrimarySigs.put(i, param);
                }
            }
        }

        return paramList;
    }
}
