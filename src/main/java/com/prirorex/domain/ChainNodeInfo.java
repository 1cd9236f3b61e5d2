/*
 * Describes one node to be stored in an evidence chain, identified by a content hash, a digest
 * algorithm code and a content length. Neither constructor sets name, which stays null until
 * setName is called.
 */
package com.prirorex.domain;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 存证节点信息
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ChainNodeInfo {
   
    // 存证链ID
    private String chainId;

    // 别名
    private String name;
    // 待存证内容的Hash值(16进制)
    private String hash;
    // 摘要算法
    private Integer alg;
    // 内容长度
    private Long length;
    // 存证描述
    private String describe;
    // 是否最后一个节点
    private Boolean isLast;
    
    /**
     * Sets every field except name, and also marks whether this node is the last one in the chain.
     */
    public ChainNodeInfo(String chainId,String hash, int alg, Long length, String describe,Boolean isLast) {
        this.chainId = chainId;
        this.hash = hash;
        this.alg = alg;
        this.length = length;
        this.describe = describe;
        this.isLast = isLast;
    }
    
    /**
     * Same as the constructor above, except that isLast stays null.
     */
    public ChainNodeInfo(String chainId,String hash, int alg, Long length, String describe) {
        this.chainId = chainId;
        this.hash = hash;
        this.alg = alg;
        this.length = length;
        this.describe = describe;
    }

}
