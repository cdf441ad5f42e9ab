package com.pelriza.manager
