package com.inet.report;
public class EvaluationContext {}
