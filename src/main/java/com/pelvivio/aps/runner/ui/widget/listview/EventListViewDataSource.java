/*
 * Maps a flat sequence of list rows onto items, view types and layouts. The rows are headers, one
 * block of datum items, footers and an optional load-more row at the end. dataList holds every
 * item in that order. layerList holds one view type per header or footer and a single
 * VIEW_TYPE_OF_DATUM entry that stands for the whole block. With decorateData set, a decoration
 * row follows every frequency datum rows, and the getters convert adapter positions to indices.
 * The getters read uiDataList, which copyData must publish first.
 */
package com.pelvivio.aps.runner.ui.widget.listview;

import com.pelvivio.aps.runner.ui.widget.listview.config.DecorationViewConfig;
import com.pelvivio.aps.runner.ui.widget.listview.config.ViewConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventListViewDataSource implements Serializable {
    public static final int VIEW_TYPE_OF_DATUM = 4090;
    public static final int VIEW_TYPE_OF_DECRATION = 4091;
    public static final int VIEW_TYPE_OF_LOAD_MORE = 4092;
    private static final String LOGTAG = EventListViewDataSource.class.getSimpleName();
    private int headerSize;
    /**
     * Number of layer entries after the datum entry.
     */
    private int footerSize;
    private List<DataItem> dataList = new ArrayList<DataItem>();
    private List<DataItem> uiDataList = new ArrayList<DataItem>();
    private List<Integer> layerList = new ArrayList<Integer>();
    private Map<Integer, ViewConfig> viewConfigMap = new HashMap<Integer, ViewConfig>();
    /**
     * Start of the datum block in both dataList and layerList, or -1 when there is none. The
     * indices match because each header has one item and one layer entry.
     */
    private int startDatumIndex = -1;
    private int countOfDatum;
    private int loadMoreLayoutId;
    private boolean loadMore = false;
    private StateLoad loadState = StateLoad.FINISHED;

    /**
     * For layers [header, header, datum, footer], headerSize becomes 2; with no datum entry, it
     * becomes the full layer count.
     */
    private void commit() {
        headerSize = layerList.size();
        for (int i = 0; i < layerList.size(); i++) {
            int vt = layerList.get(i);
            if (vt == VIEW_TYPE_OF_DATUM) {
                headerSize = i;
                break;
            }
        }
    }
    
    /**
     * Before the first datum batch this row becomes a header; afterwards it lands after the
     * footers. DataItem keeps Object's equals, so contains rejects only the same instance.
     * Registering a view type again replaces its layout.
     */
    public void append(int viewType, DataItem dataItem, int layoutId) {
        if (!dataList.contains(dataItem)) {
            dataList.add(dataItem);
            viewConfigMap.put(viewType, new ViewConfig(viewType, layoutId));
            layerList.add(viewType);
        }
    }

    /**
     * Throws until an earlier batch has registered the datum layout.
     */
    public void appendOnUi(List<DataItem> list) {
        ViewConfig vc = viewConfigMap.get(VIEW_TYPE_OF_DATUM);
        if (vc == null) {
            throw new RuntimeException("Config the data layout first.");
        }
        appendOnUi(list, vc.getLayoutId());
    }

    public void appendOnUi(List<DataItem> list, int datumLayoutId) {
        append(list, datumLayoutId);
        setLoadState(StateLoad.FINISHED);
    }

    /**
     * New items go at the end of the datum block, before the footers. Load-more is removed first
     * and added again at the end so it stays the last row.
     */
    public void append(List<DataItem> list, int datumLayoutId) {
        boolean enableMore = loadMore;
        if (enableMore) {// disable load more button first
            disableLoadMore();
        }

        if (startDatumIndex > -1) {// has existed data
            if (startDatumIndex > -1) {
                footerSize = layerList.size() - (startDatumIndex + 1);
            } else {
                footerSize = 0;
            }

            if (footerSize == 0) {
                dataList.addAll(list);
            } else {
                // The footers are cut off, the items added and the footers put back. Example: 2
                // headers, 3 items and 1 footer give footerSize 4 - 3 = 1, so 2 new items land at
                // 5 and 6, the footer moves to 7, and countOfDatum becomes 5.
                List<DataItem> footer = new ArrayList<>();
                for (int i = startDatumIndex + countOfDatum; i < dataList.size(); i++) {
                    footer.add(dataList.get(i));
                }

                for (int i = dataList.size() - 1; i >= startDatumIndex + countOfDatum; i--) {
                    dataList.remove(i);
                }

                dataList.addAll(list);
                dataList.addAll(footer);
            }
            countOfDatum += list.size();
        } else {
            // The first batch fixes where the datum block begins: right after the headers, ahead of
            // any footers kept by clearData.
            startDatumIndex = dataList.size() - footerSize;
            dataList.addAll(startDatumIndex, list);
            countOfDatum = list.size();

            viewConfigMap.put(VIEW_TYPE_OF_DATUM, new ViewConfig(VIEW_TYPE_OF_DATUM, datumLayoutId));
            layerList.add(layerList.size() - footerSize, VIEW_TYPE_OF_DATUM);
        }

        if (enableMore) {// recover the load more button
            enableLoadMore(loadMoreLayoutId);
        }

        commit();
    }

    /**
     * Removes the datum items, keeping the header and footer items.
     */
    public void clearData() {
        if (startDatumIndex > -1) {
            boolean enableMore = loadMore;
            if (enableMore) {// disable load more button first
                disableLoadMore();
            }

            if (startDatumIndex > -1) {
                footerSize = layerList.size() - (startDatumIndex + 1);
            } else {
                footerSize = 0;
            }

            if (footerSize == 0) {
                for (int i = dataList.size() - 1; i >= startDatumIndex; i--) {
                    dataList.remove(i);
                }
            } else {
                // Everything from the block start is removed, then only the footers are put back.
                List<DataItem> footer = new ArrayList<>();
                for (int i = startDatumIndex + countOfDatum; i < dataList.size(); i++) {
                    footer.add(dataList.get(i));
                }

                for (int i = dataList.size() - 1; i >= startDatumIndex; i--) {
                    dataList.remove(i);
                }

                dataList.addAll(footer);
            }

            // The cast removes the value VIEW_TYPE_OF_DATUM instead of the element at that index.
            layerList.remove((Integer) VIEW_TYPE_OF_DATUM);
            // footerSize is kept, so the next batch is inserted before the footers.
            startDatumIndex = -1;
            countOfDatum = 0;

            if (enableMore) {// recover the load more button
                enableLoadMore(loadMoreLayoutId);
            }
        }

    }

    /**
     * unmodifiableList returns a read-only view, so later changes to dataList show through. Until
     * the first call, the getters see an empty list.
     */
    public void copyData() {
        if (dataList != null) {
            uiDataList = Collections.unmodifiableList(dataList);
        } else {
            uiDataList = new ArrayList<>();
        }
    }

    /**
     * A frequency of 0 adds no decoration rows.
     */
    public void decorateData(int layoutId, int frequency) {
        viewConfigMap.put(VIEW_TYPE_OF_DECRATION, new DecorationViewConfig(VIEW_TYPE_OF_DECRATION, layoutId,
                frequency));
    }
    
    /**
     * Relies on load-more being the last entry in both layerList and dataList: enableLoadMore
     * appends it last, and append and clearData take it off before changing the lists.
     */
    public void disableLoadMore() {
        loadMore = false;
        ViewConfig lmbvc = viewConfigMap.get(VIEW_TYPE_OF_LOAD_MORE);
        if (lmbvc != null) {
            layerList.remove(layerList.size() - 1);
            viewConfigMap.remove(VIEW_TYPE_OF_LOAD_MORE);
            
            dataList.remove(dataList.size() - 1);
        }
    }

    public void enableLoadMore(int layoutId) {
        // Clearing first keeps a single load-more row. Each call creates a new DataItem, so the
        // duplicate check in append cannot reject it.
        disableLoadMore();// clear pre load more button
        
        loadMore = true;
        loadMoreLayoutId = layoutId;
        append(VIEW_TYPE_OF_LOAD_MORE, new DataItem("Load More"), loadMoreLayoutId);
    }
    
    /**
     * Real rows plus one decoration per full group: 2 headers, 10 items and frequency 3 give 12 +
     * 3 = 15.
     */
    public int getItemCount() {
        int sizeOfDecoration = 0;
        DecorationViewConfig decorationConfig = (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        if (decorationConfig != null) {
            int freq = decorationConfig.getFrequency();
            if (freq == 0) {
                sizeOfDecoration = 0;
            } else {
                sizeOfDecoration = countOfDatum / freq;
            }
        }
        return uiDataList.size() + sizeOfDecoration;
    }
    
    /**
     * Returns null for a decoration row. Each group of frequency + 1 block positions holds
     * frequency items and then a decoration, so the real index is index - (index + 1) / (frequency
     * + 1). With 2 headers and frequency 3, position 5 is a decoration, and position 6 gives index
     * 4, real index 3 and uiDataList[5]. Positions after the block subtract the decoration count,
     * so position 15 reads uiDataList[12].
     */
    public DataItem getItemData(int position) {
        DecorationViewConfig decorationConfig = (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        int freq = 0;
        if (decorationConfig != null) {
            freq = decorationConfig.getFrequency();
        }

        int sizeOfDecorationData = 0;
        if (freq != 0) {
            sizeOfDecorationData = countOfDatum / freq;
        }

        if (position >= startDatumIndex && position < startDatumIndex + countOfDatum + sizeOfDecorationData) {
            int index = position - headerSize;
            int noForRealData = 0;
            if (freq > 0) {
                noForRealData = ((index + 1) / (freq + 1));
            }

            if (freq > 0 && ((index + 1) % (freq + 1) == 0)) {
                return null;
            } else {
                noForRealData = index - noForRealData;
                return uiDataList.get(headerSize + noForRealData);
            }
        } else {
            int newPosition = position;
            if (position >= startDatumIndex) {
                newPosition = position - sizeOfDecorationData;
            }
            return uiDataList.get(newPosition);
        }
    }

    /**
     * Inside the block, the same frequency + 1 pattern tells decoration rows from datum rows.
     * Positions before the block map straight to layerList. Positions after it map to the layer
     * entries after the datum entry: with 2 headers, 10 items and frequency 3, position 15 gives
     * 15 - 14 + 2 = 3. With no block, every position maps directly.
     */
    public int getItemViewType(int position) {
        int decorationSize = 0;
        DecorationViewConfig decorationConfig = (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        if (decorationConfig != null) {
            int freq = decorationConfig.getFrequency();
            if (freq != 0) {
                decorationSize = countOfDatum / freq;
            }
        }

        if (position >= startDatumIndex && position < startDatumIndex + countOfDatum + decorationSize) {
            int index = position - startDatumIndex;
            int freq = decorationConfig == null ? 0 : decorationConfig.getFrequency();
            if (freq > 0 && ((index + 1) % (freq + 1) == 0)) {
                return VIEW_TYPE_OF_DECRATION;
            } else {
                return VIEW_TYPE_OF_DATUM;
            }
        } else {
            int newPosition = position;
            if (newPosition >= startDatumIndex && startDatumIndex >= 0) {
                newPosition = position - (startDatumIndex + countOfDatum + decorationSize - 1) + headerSize;
            }
            return layerList.get(newPosition);
        }
    }

    /**
     * An unregistered view type leaves vc null, and the call then throws.
     */
    public int getLayoutId(int viewType) {
        ViewConfig vc = viewConfigMap.get(viewType);
        return vc.getLayoutId();
    }

    public StateLoad getLoadState() {
        return loadState;
    }

    public boolean isLoadMoreClicked(int position) {
        int type = getItemViewType(position);
        return VIEW_TYPE_OF_LOAD_MORE == type;
    }

    public boolean isLoadMoreSupport() {
        return loadMore;
    }

    public void setLoadState(StateLoad loadState) {
        this.loadState = loadState;
    }

    /**
     * appendOnUi sets FINISHED; any other state comes through setLoadState.
     */
    public enum StateLoad {
        LOADING,

        FINISHED
    }

    public static class DataItem<T> implements Serializable {
        private T data;

        public DataItem(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        @Override
        public String toString() {
            return "DataItem{" +
                    "data=" + data +
                    '}';
        }
    }

}
