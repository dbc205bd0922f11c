package com.inet.report;
public class DatabaseConnection {}
