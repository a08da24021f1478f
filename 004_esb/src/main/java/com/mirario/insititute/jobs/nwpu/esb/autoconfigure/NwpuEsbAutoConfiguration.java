package com.mirario.insititute.jobs.nwpu.esb.autoconfigure;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * 自动装配
 */
@Configuration
@ComponentScan(basePackages = { "com.mirario.insititute.jobs.nwpu.esb" })
public class NwpuEsbAutoConfiguration {

}
