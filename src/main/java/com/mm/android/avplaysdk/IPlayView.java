package com.mm.android.avplaysdk;

public interface IPlayView {
    /**
     * The player calls setPlayer, then start, then stops with stop; render is called from the
     * timer or from playOneFrame.
     */
    public boolean init(IViewListener viewListener);

    public boolean start();

    public void uninit();

    public boolean stop();

    /**
     * set the player.
     * @param player - the player
     */
    public void setPlayer(AVPlayer player);

    /**
     * set the render enable or disable.
     * @param isEnable - enable the render
     * if it is true, the render will decode the data and show the picture.
     */
    public void enableRender(boolean isEnable);

    /**
     * return the render can be used or not.
     * @return the render enable or disable
     */
    public boolean getEnableRender();

    /**
     * set the playing type.
     * @param byFrame - the mode of the play
     */
    public void setFrameMode(boolean byFrame);

    /**
     * render method, it will decode the data and show the picture.
     */
    public void render();

    /**
     * snap the picture.
     * @param filePath - the snap image's path
     * @param nQuality - the quality of the image
     * @return the picture snap is success or not
     */
    public boolean snapPicture(String filePath, int nQuality);
}
