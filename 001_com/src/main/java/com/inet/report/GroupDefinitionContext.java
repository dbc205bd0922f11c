package com.inet.report;
public class GroupDefinitionContext {}
