/*
 * Keeps at most one presenter per concrete presenter class, keyed by class name. attachView stores
 * the first instance of each class and hands later views to that stored instance. The detach
 * methods release views without dropping presenters. destroy detaches and destroys all presenters
 * and discards the map; a later attachView creates a new one.
 */
package com.pelvivio.aps.runner.presenter;

import java.util.HashMap;

public class PresenterManager {

    private HashMap<String, BasePresenter<View2>> presenters = new HashMap<>() ;

    public void attachView(BasePresenter<View2> presenter, View2 view){
        if(presenters == null)
            presenters = new HashMap<>() ;

        String className = presenter.getClass().getName() ;
        // When a presenter of this class is already stored, the view goes to the stored instance
        // and the passed presenter is neither stored nor attached.
        if(presenters.containsKey(className)) {
            BasePresenter pres = presenters.get(className) ;
            pres.attachView(view);
        }
        else {
            presenters.put(className, presenter) ;
            presenter.attachView(view);
        }
    }

    public void detachAll(){
        if(presenters != null && !presenters.isEmpty()) {
            for (BasePresenter<View2> presenter : presenters.values()) {
                presenter.detachView();
            }
        }
    }

    /**
     * Looks the presenter up by its class name, so it detaches the stored instance even when a
     * different instance of the same class is passed.
     */
    public void detachView(BasePresenter presenter) {
        String className = presenter.getClass().getName() ;
        if(presenters != null && presenters.containsKey(className)) {
            BasePresenter<View2> pres = presenters.get(className);
            pres.detachView();
        }
    }

    /**
     * Each presenter is detached and then destroyed, and the map is cleared and dropped.
     */
    public void destroy(){
        if(presenters != null && !presenters.isEmpty()) {
            for (BasePresenter<View2> presenter : presenters.values()) {
                presenter.detachView();
                presenter.onDestroy();
            }
            presenters.clear();
        }
        presenters = null;
    }

}
