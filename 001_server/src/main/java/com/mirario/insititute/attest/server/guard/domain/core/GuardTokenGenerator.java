/*
 * Produces random strings for tokens: gen joins an 8- and a 16-sized random value with an
 * underscore to form a gid, genCode draws a 4-sized code from the digits only, and main prints one
 * of each.
 */
package com.mirario.insititute.attest.server.guard.domain.core;

import com.mirario.insititute.attest.server.guard.domain.core.utils.RandomValueStringGenerator;

/**
 * GuardToken的gid及验证码生成器
 *
 */
public class GuardTokenGenerator {
	
	private static RandomValueStringGenerator generator_8 = new RandomValueStringGenerator(8);
	private static RandomValueStringGenerator generator_16 = new RandomValueStringGenerator(16);
	
	public static String gen() {
		return String.format("%s_%s", generator_8.generate(), generator_16.generate());
	}
	
	private static RandomValueStringGenerator generator_num_4 = new RandomValueStringGenerator(4, "1234567890");
	
	public static String genCode() {
		return String.format("%s", generator_num_4.generate());
	}
	
	public static void main(String[] args) {
		
		System.out.println(gen());
		System.out.println(genCode());
		
	}

}
