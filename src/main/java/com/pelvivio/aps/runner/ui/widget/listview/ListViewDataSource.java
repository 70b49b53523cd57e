/*
 * Keeps a list view's rows in one flat list: header items, one block of data items, footer items,
 * and an optional load-more item last. A parallel layer list holds one view type per header and
 * footer, and a single entry for the whole data block. Decoration rows are never stored; they are
 * worked out from a frequency when positions are read. Readers work from the snapshot taken by
 * copyData, and commit must run after layout changes so headerSize matches the data block start.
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

/**
 * The data producter for ListView.
 */
public class ListViewDataSource implements Serializable {

    private static final String LOGTAG = ListViewDataSource.class.getSimpleName();
    /**
     * These values are keys in viewConfigMap and entries in layerList, alongside the view types
     * callers pass to the single-item append, so a caller type equal to one of them replaces its
     * config.
     */
    public static final int VIEW_TYPE_OF_DATUM = 0xFFA;
    public static final int VIEW_TYPE_OF_DECRATION = 0xFFB;
    public static final int VIEW_TYPE_OF_LOAD_MORE = 0xFFC;

    /**
     * The real record begin.
     */
    private int startDatumIndex = -1;

    /**
     * Ordered as headers, then countOfDatum data items from startDatumIndex (-1 means no data
     * block), then footers, then the load-more item when enabled.
     */
    private List<DataItem> dataList;
    /**
     * Holds whatever copyData last set; getItemCount and getItemData read only this.
     */
    private List<DataItem> uiDataList;
    /**
     * Header and footer items map one-to-one to entries here, so the header count is the same in
     * both lists.
     */
    private List<Integer> layerList;
    private Map<Integer, ViewConfig> viewConfigMap;


    private int countOfDatum;
    /**
     * Kept after clearData so the next first batch is inserted ahead of the surviving footers.
     */
    private int footerSize;
    /**
     * Index of the data layer in layerList, or the list size when there is none.
     */
    private int headerSize;

    private boolean loadMore;
    private int loadMoreLayoutId;

    public enum StateLoad {
        LOADING,
        FINISHED
    }

    private StateLoad loadState;

    public ListViewDataSource () {
        dataList = new ArrayList<>();
        uiDataList = new ArrayList<>();

        layerList = new ArrayList<>();
        viewConfigMap = new HashMap<>();
        loadMore = false;
        loadState = StateLoad.FINISHED;
    }

    /**
     * Registers a header or footer row; a repeated view type overwrites the layout for every row
     * of that type.
     */
    public void append(int viewType, DataItem dataItem, int layoutId) {
        // DataItem does not override equals, so only the very same instance is skipped.
        if (!dataList.contains(dataItem)) {
            dataList.add(dataItem);
            viewConfigMap.put(viewType, new ViewConfig(viewType, layoutId));
            layerList.add(viewType);
        }
    }

    public void append(List<DataItem> dataItemList, int layoutId) {
        // The load-more item is taken off first and re-added at the end so it stays the last row.
        boolean isLoadMoreBefore = loadMore;
        if (loadMore) disableLoadMore();

        if (startDatumIndex > -1) {
            // Layers after the data layer are footers, e.g. layers [h, h, DATUM, f] with
            // startDatumIndex 2 give 4 - 3 = 1.
            footerSize = (startDatumIndex > -1) ? (layerList.size() - (startDatumIndex + 1)) : 0;

            if (footerSize == 0) {
                dataList.addAll(dataItemList);
            } else {
                //Keep the footers, firstly
                List<DataItem> footerDataList = new ArrayList<>();

                // Footers begin right after the data block; they are lifted out so new items land
                // before them.
                for (int i = startDatumIndex + countOfDatum; i < dataList.size(); i++) {
                    footerDataList.add(dataList.get(i));
                }
                //Remove unexpect data
                for (int i = dataList.size() - 1; i >= startDatumIndex + countOfDatum; i--) {
                    dataList.remove(i);
                }

                //Add new data
                dataList.addAll(dataItemList);
                dataList.addAll(footerDataList);
            }

            countOfDatum += dataItemList.size();
        } else {
            // First batch: the datum block starts after the headers, ahead of any footers kept by
            // clearData, and its layer is registered only once.
            startDatumIndex = dataList.size() - footerSize;
            dataList.addAll(startDatumIndex, dataItemList);
            countOfDatum = dataItemList.size();

            //Update the view config
            viewConfigMap.put(VIEW_TYPE_OF_DATUM, new ViewConfig(VIEW_TYPE_OF_DATUM, layoutId));

            //Update layerList
            layerList.add(layerList.size() - footerSize, VIEW_TYPE_OF_DATUM);
        }

        if (isLoadMoreBefore) {
            enableLoadMore(loadMoreLayoutId);
        }

        // Refreshes headerSize, but the visible list changes only after copyData.
        commit();
    }

    /**
     * Clear the data items and hold other.
     */
    public void clearData() {
        // Removes every data item but keeps headers, footers and load-more, and resets the block
        // so the next append starts a new block at the same place.
        if (startDatumIndex > -1) {
            boolean isLoadMoreBefore = loadMore;
            if (loadMore) disableLoadMore();

            footerSize = (startDatumIndex > -1) ? (layerList.size() - (startDatumIndex + 1)) : 0;
            if (footerSize == 0) {
                for (int i = dataList.size() - 1; i >= startDatumIndex; i--) {
                    dataList.remove(i);
                }
            } else {
                //Keep the footers, firstly
                List<DataItem> footerDataList = new ArrayList<>();

                for (int i = startDatumIndex + countOfDatum; i < dataList.size(); i++) {
                    footerDataList.add(dataList.get(i));
                }

                //Remove unexpect data
                for (int i = dataList.size() - 1; i >= startDatumIndex; i--) {
                    dataList.remove(i);
                }

                //Add new data
                dataList.addAll(footerDataList);
            }

            //Update layerList
            layerList.remove((Integer) VIEW_TYPE_OF_DATUM);
            // headerSize is left as is; it is refreshed only when commit runs after a later
            // append.
            startDatumIndex = -1;
            countOfDatum = 0;

            if (isLoadMoreBefore) {
                enableLoadMore(loadMoreLayoutId);
            }
        }
    }

    public void appendOnUi(List<DataItem> datumItemList, int decorationLayoutId) {
        append(datumItemList, decorationLayoutId);
        setLoadState(StateLoad.FINISHED);
    }

    /**
     * The datumItemList will be append to be dataItemList.
     *
     * @param datumItemList      real item data
     */
    public void appendOnUi(List<DataItem> datumItemList) {
        // Reuses the data layout set by an earlier batch, so the first batch must use the other
        // overload.
        ViewConfig viewConfig = viewConfigMap.get(VIEW_TYPE_OF_DATUM);
        if (viewConfig == null) throw new RuntimeException("Config the data layout first.");
        appendOnUi(datumItemList, viewConfig.getLayoutId());
    }

    /**
     * ListView allow the load more view.
     */
    public void enableLoadMore(int loadMoreLayoutId) {
        // Removing first stops a second load-more row from appearing; each call appends a fresh
        // DataItem.
        disableLoadMore();
        loadMore = true;
        this.loadMoreLayoutId = loadMoreLayoutId;
        append(VIEW_TYPE_OF_LOAD_MORE, new DataItem("Load More"), this.loadMoreLayoutId);
    }

    public void copyData() {
        if (dataList != null) {
            // This is a read-only view, not a copy, so later changes to dataList show through it.
            uiDataList = Collections.unmodifiableList(dataList);
        } else {
            uiDataList = new ArrayList<>();
        }
    }

    public void disableLoadMore() {
        loadMore = false;

        ViewConfig viewConfig = viewConfigMap.get(VIEW_TYPE_OF_LOAD_MORE);
        if (viewConfig != null) {
            // Relies on the load-more item and layer being the last entries of their lists.
            layerList.remove(layerList.size() - 1);
            viewConfigMap.remove(VIEW_TYPE_OF_LOAD_MORE);
            dataList.remove(dataList.size() - 1);
        }
    }

    public boolean isLoadMoreSupport() {
        return loadMore;
    }

    /**
     * Only stores the decoration config; one decoration row follows every frequency data rows.
     */
    public void decorateData(int frequency, int decorationLayoutId) {
        //Add the data decoration
        viewConfigMap.put(VIEW_TYPE_OF_DECRATION,
                new DecorationViewConfig(VIEW_TYPE_OF_DECRATION, frequency, decorationLayoutId));
    }

    private void commit() {
        //Update the header and footer
        headerSize = layerList.size();
        // Finds the first data layer; with none found, every layer counts as a header.
        for (int i = 0; i < layerList.size(); i++) {
            if (layerList.get(i) == VIEW_TYPE_OF_DATUM) {
                headerSize = i;
                break;
            }
        }
    }

    public int getItemCount() {
        DecorationViewConfig decorationViewConfig =
                (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        // With 7 data items and frequency 3 there are 7 / 3 = 2 decoration rows on top of the
        // stored rows.
        int frequency = (decorationViewConfig != null) ? decorationViewConfig.getFrequency() : 0;
        int count =
                uiDataList.size() + ((frequency == 0) ? 0 : countOfDatum / frequency);

        return count;
    }

    public int getItemViewType(int position) {

        DecorationViewConfig decorationViewConfig =
                (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        int frequency = (decorationViewConfig != null) ? decorationViewConfig.getFrequency() : 0;
        // This is the end position (exclusive) of the data block including its decorations.
        int dataSetSize =
                (startDatumIndex + countOfDatum)
                 + ((frequency == 0) ? 0 : countOfDatum / frequency);


        if (position >= startDatumIndex && position < dataSetSize) {
            int realIndex = position - startDatumIndex;
            //Verify whether the data will be decorated
            if (frequency > 0) {
                realIndex++;
                // With frequency 3, block offsets 0–2 are data and offset 3 gives 4 % 4 == 0, a
                // decoration, as does offset 7.
                if (realIndex % (frequency + 1) == 0) {
                    return VIEW_TYPE_OF_DECRATION;
                }
            }
            return VIEW_TYPE_OF_DATUM;
        } else if (position >= startDatumIndex && startDatumIndex >= 0) {
            // Map the footer position back to its index in layerList
            position = position - (dataSetSize - 1) + headerSize;
        }

        // Header positions, and all positions when there is no data block, index layerList
        // directly. A footer is shifted past the block: with 2 headers and 3 data items, position
        // 5 becomes 5 - 4 + 2 = 3, the first footer layer.
        return layerList.get(position);
    }

    public boolean isLoadMoreClicked(int position) {
        return VIEW_TYPE_OF_LOAD_MORE == getItemViewType(position);
    }

    //View Data Source

    public int getLayoutId(int viewType) {
        // Throws NullPointerException for a view type with no config.
        return viewConfigMap.get(viewType).getLayoutId();
    }

    public DataItem getItemData(int position) {
        DecorationViewConfig decorationViewConfig =
                (DecorationViewConfig) viewConfigMap.get(VIEW_TYPE_OF_DECRATION);
        int frequency = (decorationViewConfig != null) ? decorationViewConfig.getFrequency() : 0;
        // Despite its name this is the decoration count, not a size.
        int dataSetSize = (frequency == 0) ? 0 : countOfDatum / frequency;

        if (position >= startDatumIndex && position < (startDatumIndex + countOfDatum + dataSetSize)) {
            int realIndex = position - headerSize;
            // Counts decorations up to and including this offset. With 2 headers and frequency 3,
            // position 6 gives offset 4, one decoration, and uiDataList index 4 - 1 + 2 = 5, the
            // fourth data item.
            int decorationCount = (frequency > 0 ? (realIndex + 1) / (frequency + 1) : 0);

            if (frequency > 0 && (realIndex + 1) % (frequency + 1) == 0) {
                return null;
            }
            return uiDataList.get(realIndex - decorationCount + headerSize);
        }
        // Footer positions skip the decoration rows before them; header positions map directly.
        return uiDataList.get((position >= startDatumIndex) ? position - dataSetSize : position);
    }

    /**
     * Wraps any payload; it uses Object identity for equality, which the single-item append relies
     * on.
     */
    public static class DataItem<T> implements Serializable {

        public DataItem(T data) {
            this.data = data;
        }

        private T data;

        public T getData() {
            return data;
        }

        //Util method

        @Override
        public String toString() {
            return "DataItem{" +
                    "data=" + data +
                    '}';
        }
    }

    public void setLoadState(StateLoad state) {
        // appendOnUi resets this to FINISHED after each batch; otherwise it only holds what
        // callers set.
        this.loadState = state;
    }


    public StateLoad getLoadState() {
        return loadState;
    }
}
