package com.inet.report;
public class PositionedElement {}
