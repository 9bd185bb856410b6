package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): detail screen of one photo; Gallery183278 loads it by name. */
public class Gallery183278_Content extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isParentReachable() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
}
