package com.inet.report;
public class RendererGraphics {}
