package com.zenredor.networking;

import android.text.TextUtils;

import at.intros.api.RestCallback;
import at.intros.api.models.AvailableFilter;
import at.intros.api.models.AvailableFilterFacet;
import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.filters.AvailableFacetsLoadedEvent;
import com.zenredor.eventbus.filters.AvailableFiltersLoadedEvent;
import com.zenredor.eventbus.filters.FilteredSearchCompleteEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Endpoint for list filters, facets and combined filtered, sorted search within the current
 * container.
 */
public class ListFilterEndpoint {

    public static final String TAG_GET_FILTERS = "TAG_GET_FILTERS";
    public static final String TAG_GET_FACETS = "TAG_GET_FACETS";
    public static final String TAG_FILTERED_AND_SORTED_SEARCH = "TAG_FILTERED_AND_SORTED_SEARCH";
    private static ListFilterEndpoint instance;

    private ListFilterEndpoint() {
        //prevents instantiation
    }

    public static ListFilterEndpoint getInstance() {
        if (instance == null) {
            instance = new ListFilterEndpoint();
        }
        return instance;
    }

    /**
     * Loads the available Filter-Items for the current container from the server.
     *
     * @param typeName name of the filter's type to retrieve
     */
    public void getAvailableFilters(final String typeName) {
        if (App.data.getContainer() == null) {
            return;
        }
        // Container id captured up front so the loaded event names the container the request was
        // for.
        final int containerId = App.data.getContainer().getId();

        RetrofitApiWrapper.getInstance().getAvailableFilters(containerId, typeName, new RestCallback<List<AvailableFilter>>() {
            @Override
            public void onSuccess(List<AvailableFilter> ret) {
                // The cached filters are replaced by whichever response arrives last, regardless
                // of typeName.
                App.data.setAvailableFilters(ret);
                EventBus.getDefault().post(new AvailableFiltersLoadedEvent(containerId, typeName, ret));
            }

            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FILTERS));
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FILTERS));
            }
        });
    }

    /**
     * Loads the available Filter-Facets for the current container from the server.
     *
     * @param facetName potential facet's name to load
     */
    public void getAvailableFacets(final String facetName) {
        if (App.data.getContainer() == null) {
            return;
        }

        final int containerId = App.data.getContainer().getId();

        RetrofitApiWrapper.getInstance().getAvailableFacets(containerId, facetName, new RestCallback<List<AvailableFilterFacet>>() {
            @Override
            public void onSuccess(List<AvailableFilterFacet> ret) {
                App.data.setAvailableFacets(ret);
                EventBus.getDefault().post(new AvailableFacetsLoadedEvent(containerId, facetName, ret));
            }

            @Override
            public void onError(int i, String s) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FACETS));
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_FACETS));
            }
        });
    }

    /**
     * Requests the items with the specified search term and currently active filters and sorts the results
     *
     * @param searchterm       text which is used for the search (empty string if no term should be used)
     * @param showAllFilters   indicates if all items should be shown or only those based on the current filter-selection
     * @param sorting          sorting term; if none set, the selected list sort key is used
     * @param numericFilter    additional filter parameters passed with the request
     * @param page             Page number to retrieve
     */
    public void doSearchAndFiltersAndSort(final String searchterm, final boolean showAllFilters,
                                          final String sorting,final Map<String, String> numericFilter, final int page) {
        if (App.data.getContainer() == null) {
            return;
        }

        String listSortKey = null;
        String listSortText = null;

        // Sorting applies only when a list sort key is selected; an explicit non-empty sorting
        // text then takes priority over the key, and only one of the two is sent.
        if (App.data.getSelectedListSortKey() != null) {
            if (!TextUtils.isEmpty(sorting)){
                listSortText = sorting;
            } else {
                listSortKey = App.data.getSelectedListSortKey().getSearchFilterKey();
            }
        }
        try {
            RetrofitApiWrapper.getInstance().doFiltersAndSearchUrl(App.data.getContainer().getId(),
                    page, searchterm.trim(),
                    FilterHelper.createFilters(showAllFilters),
                    FilterHelper.createFacets(), listSortKey,
                    listSortText, numericFilter,
                    new RestCallback<List<GenericModel>>() {
                        @Override
                        public void onSuccess(List<GenericModel> ret) {
                            EventBus.getDefault().post(new FilteredSearchCompleteEvent(ret));
                        }

                        @Override
                        public void onError(int i, String s) {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FILTERED_AND_SORTED_SEARCH));
                        }

                        @Override
                        public void onNetworkError(Throwable throwable) {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FILTERED_AND_SORTED_SEARCH));
                        }
                    });
        } catch ( Exception ex){
            ex.printStackTrace();
        }

    }

}
