package com.dallatra.valentineday;

// The drawable ids the wallpaper engine draws.
public class HeartResources {
    public static final int drawable01 = R.drawable.drawable01;
    public static final int drawable02 = R.drawable.drawable02;
    public static final int drawable03 = R.drawable.drawable03;
    public static final int drawable04 = R.drawable.drawable04;
    public static final int drawable05 = R.drawable.drawable05;
    public static final int drawable06 = R.drawable.drawable06;
    public static final int drawable07 = R.drawable.drawable07;
    public static final int drawable08 = R.drawable.drawable08;
    public static final int drawable09 = R.drawable.drawable09;
    public static final int drawable10 = R.drawable.drawable10;
    public static final int drawable11 = R.drawable.drawable11;
    public static final int drawable12 = R.drawable.drawable12;
    public static final int drawable13 = R.drawable.drawable13;
    public static final int drawable14 = R.drawable.drawable14;
}
