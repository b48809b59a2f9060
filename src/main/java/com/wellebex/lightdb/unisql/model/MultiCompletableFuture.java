/*
 * Pairs an asynchronous task that yields a String with the key of the target it runs for, so each
 * result can be matched to its target.
 */
package com.wellebex.lightdb.unisql.model;

import java.util.concurrent.CompletableFuture;

import lombok.Getter;

/**
 * 一个异步任务及其所属的目标库标识
 */
@Getter
public class MultiCompletableFuture {
    private final String targetKey;
    private final CompletableFuture<String> future;

    public MultiCompletableFuture(String targetKey, CompletableFuture<String> future) {
        this.targetKey = targetKey;
        this.future = future;
    }
}
